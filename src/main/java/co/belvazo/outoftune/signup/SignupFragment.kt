/*
 * A single signup step that shows one titled text field with a submit button and reports the
 * answer to its host through Listener. newInstance packs the step's settings into the arguments
 * Bundle, onCreate copies them into fields, and onCreateView builds the view from those fields, so
 * onCreate has to run first. The input type picks how the field is filtered and when the button
 * turns on. onAttach requires the host to implement Listener, and every button forwards to it.
 */
package co.belvazo.outoftune.signup

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import co.belvazo.outoftune.R
import co.belvazo.outoftune.util.NameFilter
import co.belvazo.outoftune.util.setVisi

import io.fabric.sdk.android.services.common.CommonUtils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import mu.KotlinLogging

import android.telephony.PhoneNumberFormattingTextWatcher

class SignupFragment : Fragment() {
  /**
   * Set in onAttach and cleared in onDetach, so clicks that arrive while detached do nothing
   * because of the ?. calls.
   */
  private var listener: Listener? = null
  /**
   * These keys must stay equal to the literal strings used in newInstance, or onCreate reads
   * default values.
   */
  private val ARG_INDEX = "index"
  private val ARG_TITLE = "title"
  private val ARG_HINT = "hint"
  private val ARG_BUTTON_TEXT = "button"
  private val ARG_INPUT_TYPE = "input_type"
  private val ARG_NAVIGATION = "navigation"
  private val ARG_REFERRAL = "referral"
  private var index = 0
  private var title = ""
  private var hint = ""
  private var buttonText = ""
  private var inputType = InputType.TYPE_CLASS_TEXT
  private var navigation = false
  private var referral = false

  private val logger = KotlinLogging.logger("oot.${SignupFragment::class.java.simpleName}")

  interface Listener {
    fun onBack()
    fun onNext(index: Int, answer: String)
    fun onResend()
    fun onReferral()
  }

  companion object {
    /**
     * The Bundle survives the framework recreating the fragment, which plain constructor arguments
     * would not.
     */
    fun newInstance(index: Int,
                    title: String,
                    hint: String,
                    buttonText: String,
                    inputType: Int,
                    showNavigation: Boolean,
                    showReferral: Boolean): SignupFragment {
      val fragment = SignupFragment()
      val args = Bundle()
      args.putInt("index", index)
      args.putString("title", title)
      args.putString("hint", hint)
      args.putString("button", buttonText)
      args.putInt("input_type", inputType)
      args.putBoolean("navigation", showNavigation)
      args.putBoolean("referral", showReferral)
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without arguments the fields keep their defaults: index 0, empty strings, plain text input
    // and both flags false.
    if (arguments != null) {
      index = arguments!!.getInt(ARG_INDEX)
      title = arguments!!.getString(ARG_TITLE)
      hint = arguments!!.getString(ARG_HINT)
      buttonText = arguments!!.getString(ARG_BUTTON_TEXT)
      inputType = arguments!!.getInt(ARG_INPUT_TYPE)
      navigation = arguments!!.getBoolean(ARG_NAVIGATION)
      referral = arguments!!.getBoolean(ARG_REFERRAL)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val rootView = inflater.inflate(R.layout.fragment_signup, container, false)
    val titleText = rootView.findViewById<TextView>(R.id.signupTitle)
    titleText.text = title
    val answer = rootView.findViewById<EditText>(R.id.signupAnswer)
    answer.hint = hint
    val goBtn = rootView.findViewById<Button>(R.id.signupButton)
    goBtn.text = buttonText
    // The answer is read from the fragment's view when the button is clicked, so the listener gets
    // whatever the field holds at that moment.
    rootView.findViewById<Button>(R.id.signupButton).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // Step index 1 keeps the soft keyboard open, and every other step hides it before moving
        // on.
        if (index != 1) {
          CommonUtils.hideKeyboard(activity, this@SignupFragment.view.findViewById<EditText>(R.id.signupAnswer))
        }
        listener?.onNext(index, this@SignupFragment.view.findViewById<EditText>(R.id.signupAnswer).text.toString())
      }
    })
    rootView.findViewById<EditText>(R.id.signupAnswer).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(p0: Editable?) {}
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Phone steps are skipped here because the phone watcher below sets the button from number
        // validity instead of emptiness.
        if (inputType != InputType.TYPE_CLASS_PHONE) {
          val goButton = rootView.findViewById<Button>(R.id.signupButton)
          goButton.isEnabled = !s.isNullOrEmpty()
        }
      }
    })
    // The field starts empty, so the button stays disabled until a watcher turns it on.
    goBtn.isEnabled = false
    answer.inputType = inputType
    // Each branch compares the whole inputType value. A combined value, such as the text class
    // plus the password variation, matches no branch and gets no extra setup.
    when (inputType) {
      InputType.TYPE_TEXT_VARIATION_PASSWORD -> {
        val password = rootView.findViewById<EditText>(R.id.signupAnswer)
        password.transformationMethod = PasswordTransformationMethod.getInstance()
      }
      InputType.TYPE_CLASS_PHONE -> {
        rootView.findViewById<EditText>(R.id.signupAnswer).addTextChangedListener(object : PhoneNumberFormattingTextWatcher() {
          override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            super.onTextChanged(s, start, before, count)
            // Enable the button only for a valid US phone number
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            try {
              // Digits are read with "US" as the default region. For example, ten valid digits
              // give a valid number, while three digits parse but are not valid, so the button
              // stays off.
              val phoneNumber = phoneNumberUtil.parse(s.toString(), "US")
              val goButton = rootView.findViewById<Button>(R.id.signupButton)
              goButton.isEnabled = PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)
            } catch (e: NumberParseException) {
              System.err.println("NumberParseException was thrown: " + e.toString())
              val goButton = rootView.findViewById<Button>(R.id.signupButton)
              goButton.isEnabled = false
            }
          }
        })
      }
      InputType.TYPE_CLASS_TEXT -> {
        // Text answers go through NameFilter and are cut off at 13 characters.
        val filters = arrayOf<InputFilter>(NameFilter(), InputFilter.LengthFilter(13))
        val nameInput = rootView.findViewById<EditText>(R.id.signupAnswer)
        nameInput.filters = filters
      }
    }
    // Back and resend are wired only when navigation is on, and otherwise both are passed to
    // setVisi(false).
    if (navigation) {
      val backButton = rootView.findViewById<Button>(R.id.signupBack)
      backButton.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          listener?.onBack()
        }
      })
      val resendButton = rootView.findViewById<Button>(R.id.signupResend)
      resendButton.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          listener?.onResend()
        }
      })
    } else {
      val backButton = rootView.findViewById<Button>(R.id.signupBack)
      backButton.setVisi(false)
      val resendButton = rootView.findViewById<Button>(R.id.signupResend)
      resendButton.setVisi(false)
    }
    if (referral) {
      val referralBtn = rootView.findViewById<Button>(R.id.signupReferral)
      referralBtn.setVisi(true)
      referralBtn.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          listener?.onReferral()
        }
      })
    } else {
      val referralBtn = rootView.findViewById<Button>(R.id.signupReferral)
      referralBtn.setVisi(false)
    }
    return rootView
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host activity must implement Listener, so a wrong host fails as soon as it attaches
    // rather than when a button is first clicked.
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
