/*
 * Backs a RecyclerView of comments. addComments appends to the current list and setComments
 * replaces it; both rebind every row through notifyDataSetChanged and return the new count.
 * onBindViewHolder fills the author and text views, passes whether the comment has no type to
 * setVisi for the author, colours system comments, and fades in comments younger than APPEAR_TIME
 * ms.
 */
package co.belvazo.outoftune.game

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.TextView
import co.belvazo.outoftune.R
import co.belvazo.outoftune.server.Comment
import co.belvazo.outoftune.util.TimeUtils
import co.belvazo.outoftune.util.setVisi

class CommentsAdapter: RecyclerView.Adapter<CommentsAdapter.CommentHolder>() {
	/**
	 * The field is reassigned, never changed in place; each update swaps in a new list.
	 */
	private var comments: List<Comment> = emptyList()

	fun addComments(comments: List<Comment>): Int {
		this.comments = this.comments.plus(comments)
		notifyDataSetChanged()
		return this.comments.size
	}

	fun setComments(comments: List<Comment>): Int {
		this.comments = comments
		notifyDataSetChanged()
		return this.comments.size
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentHolder {
		return CommentHolder(LayoutInflater.from(parent.context).inflate(R.layout.comment, parent, false))
	}

	override fun getItemCount(): Int {
		return comments.size
	}

	override fun onBindViewHolder(holder: CommentHolder, position: Int) {
		val comment = comments.get(position)
		holder.commentView.findViewById<TextView>(R.id.commentAuthor).text = comment.name
		setVisi(holder.commentView.findViewById<TextView>(R.id.commentAuthor), comment.type == null)
		// Holders are recycled, so any fade left from a previously bound comment is cleared before
		// a new one may be set.
		holder.commentView.findViewById<TextView>(R.id.commentAuthor).clearAnimation()
		holder.commentView.findViewById<TextView>(R.id.commentText).text = comment.text
		holder.commentView.findViewById<TextView>(R.id.commentText).setTextColor(ContextCompat.getColor(holder.commentView.context,
				when(comment.type) {
					"system" -> R.color.system_comment
					else -> R.color.white
				}
		))
		holder.commentView.findViewById<TextView>(R.id.commentText).clearAnimation()

		// Fade in comments that arrived less than APPEAR_TIME ms ago
		val appearTime = APPEAR_TIME - (TimeUtils.now() - comment.timestamp)
		// Only the part of the fade still due is played. With APPEAR_TIME 300 and a comment 100 ms
		// old, appearTime is 200, so alpha starts at 1 - 200/300 ≈ 0.33 and reaches 1 after 200
		// ms. Comments 300 ms or older get no animation.
		if(appearTime > 0) {
			val animation = AlphaAnimation(1f - 1f * appearTime / APPEAR_TIME, 1f)
			animation.duration = appearTime
			holder.commentView.findViewById<TextView>(R.id.commentAuthor).animation = animation
			holder.commentView.findViewById<TextView>(R.id.commentText).animation = animation
		}
	}

	class CommentHolder(val commentView: View): RecyclerView.ViewHolder(commentView)

	companion object {
		/**
		 * Length of the fade-in window, in milliseconds.
		 */
		private var APPEAR_TIME = 300
	}
}
