/*
 * RecyclerView adapter that lists winners with a circular avatar, a name and one prize text shared
 * by all rows. setWinners replaces the list and resets the animation state. On bind, a row further
 * down than any shown before gets staggered entrance animations, while rows bound again on
 * scroll-back appear without them.
 */
package co.belvazo.outoftune.game

import android.content.Context
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.belvazo.outoftune.R
import co.belvazo.outoftune.server.Winner
import co.belvazo.outoftune.util.CircleTransform
import co.belvazo.outoftune.util.animateRes
import co.belvazo.outoftune.util.dp
import co.belvazo.outoftune.util.dpf
import co.belvazo.outoftune.util.slideIn

import com.squareup.picasso.Picasso

import kotlin.math.max

class WinnersAdapter(context: Context) : RecyclerView.Adapter<WinnersAdapter.WinnerHolder>() {
    private val picasso: Picasso = Picasso.get()

    private var winners = listOf<Winner>()
    private var prize: String? = null

    /**
     * Highest position animated so far and the elapsed time when its icon animation starts.
     * Together they space new rows 60 ms apart.
     */
    private var lastShown = -1
    private var lastShownAt = SystemClock.elapsedRealtime()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WinnerHolder {
        val inflater = LayoutInflater.from(parent.context)
        val winnerRoot = inflater.inflate(R.layout.winner, parent, false)
        return WinnerHolder(winnerRoot)
    }

    fun setWinners(winners: List<Winner>, prize: String?) {
        this.winners = winners
        this.prize = prize
        lastShown = -1
        this.notifyDataSetChanged()
    }

    override fun getItemCount() = winners.size


    override fun onBindViewHolder(holder: WinnerHolder, position: Int) {
        val winner = winners[position]
        picasso.load(winner.image)
                .centerCrop()
                .resize(100.dp, 100.dp)
                .transform(CircleTransform())
                .into(holder.winnerView.findViewById<ImageView>(R.id.winnerIcon))
        holder.winnerView.findViewById<TextView>(R.id.winnerName).text = winner.name
        holder.winnerView.findViewById<TextView>(R.id.winnerPrize).text = prize

        // Prep for the animations
        holder.winnerView.findViewById<ImageView>(R.id.winnerIcon).animation = null
        holder.winnerView.findViewById<TextView>(R.id.winnerName).animation = null
        holder.winnerView.findViewById<TextView>(R.id.winnerPrize).animation = null

        if (position > lastShown) {
            // Example: if lastShown is 2 and its start is 40 ms from now, binding position 4 gives
            // 2 × 60 + 40 = 160 ms. If the last start lies far in the past, the sum is negative
            // and max makes it 0.
            val delay = max(0L, (position - lastShown) * 60L + (lastShownAt - SystemClock.elapsedRealtime()))
            lastShown = position
            lastShownAt = SystemClock.elapsedRealtime() + delay

            val startOffset = 80.dpf
            holder.winnerView.findViewById<ImageView>(R.id.winnerIcon).animateRes(R.anim.no_winners_icon, delay)
            // The name and the prize get the icon's delay plus 60 ms and 120 ms, so they follow
            // the icon in turn.
            holder.winnerView.findViewById<TextView>(R.id.winnerName).slideIn(500L, startOffset, 60 + delay)
            holder.winnerView.findViewById<TextView>(R.id.winnerPrize).slideIn(500L, startOffset, 120 + delay)
        }
    }


    class WinnerHolder(val winnerView: View) : RecyclerView.ViewHolder(winnerView) {

    }
}
