/*
 * A landing step with a continue button and a line of three clickable legal links. Tapping the
 * button sends onNext with index 0 and an empty answer to a host that must implement Listener.
 * onCreateView builds the link line from three entries in the signup_links string array and gives
 * each entry its own span that opens a fixed web page.
 */
package co.belvazo.outoftune.signup

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import co.belvazo.outoftune.R

class SignupLogoFragment : Fragment() {
  private var listener: Listener? = null

  companion object {
    fun newInstance(): SignupLogoFragment {
      return SignupLogoFragment()
    }
  }

  interface Listener {
    fun onNext(index: Int, answer: String)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val rootView = inflater.inflate(R.layout.fragment_signup_logo, container, false)
    rootView.findViewById<Button>(R.id.signupButton).setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View) {
        // Index 0 with an empty answer marks the logo step as done.
        listener?.onNext(0, "")
      }
    })

    // The array needs at least three entries: terms, privacy and rules, in that order.
    val links = resources.getStringArray(R.array.signup_links)
    val linkTerms = links[0]
    val linkPrivacy = links[1]
    val linkRules = links[2]
    val message = SpannableStringBuilder(linkTerms)
    val firstSeparator = ", "
    message.append(firstSeparator)
    // Each span runs from its link's start to the current end of the text, so it also covers the
    // separator appended after it. For example, if terms is 5 characters, this span covers 0 to 7.
    message.setSpan(object: ClickableSpan() {
      override fun onClick(widget: View) {
        val url = "https://docs.example/terms.html"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
      }
      override fun updateDrawState(ds: TextPaint) {
        // The link line is drawn without underlines.
        ds.isUnderlineText = false
      }
    }, 0, message.length, 0)
    val lastSeparator = ", and "
    message.append(linkPrivacy)
    message.append(lastSeparator)
    message.setSpan(object: ClickableSpan() {
      override fun onClick(widget: View) {
        val url = "https://docs.example/privacy.html"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
      }
      override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
      }
    }, linkTerms.length + firstSeparator.length, message.length, 0)
    message.append(linkRules)
    message.setSpan(object: ClickableSpan() {
      override fun onClick(widget: View) {
        val url = "https://docs.example/rules.html"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
      }
      override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
      }
    }, linkTerms.length + firstSeparator.length + linkPrivacy.length + lastSeparator.length, message.length, 0)
    // The spans react to taps only when the TextView has a LinkMovementMethod.
    rootView.findViewById<TextView>(R.id.signupLinks).movementMethod = LinkMovementMethod.getInstance()
    rootView.findViewById<TextView>(R.id.signupLinks).setText(message, TextView.BufferType.SPANNABLE)

    return rootView
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host activity must implement this Listener, or attaching throws.
    if (context is Listener) {
      listener = context
    } else {
      throw RuntimeException(context.toString() + " must implement SignupFragment.Listener")
    }
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
  }
}
