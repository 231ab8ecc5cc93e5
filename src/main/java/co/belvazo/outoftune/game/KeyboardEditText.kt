/*
 * An EditText that reports to one listener whether the keyboard is showing: focus changes report
 * the focus flag, and a released Back key reports hidden.
 */
package co.belvazo.outoftune.game

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

class KeyboardEditText : EditText {
  internal var listener: KeyboardListener? = null

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /**
   * This reports showing = true on gaining focus and false on losing it.
   */
  override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect)
    if (listener != null) {
      listener?.onStateChanged(this, focused)
    }
  }

  /**
   * Runs before the input method handles the key, so the Back press that closes the keyboard is
   * still seen; the event is passed on unconsumed.
   */
  override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
    if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && listener != null) {
      listener?.onStateChanged(this, false)
    }
    return super.onKeyPreIme(keyCode, event)
  }

  interface KeyboardListener {
    fun onStateChanged(keyboardEditText: KeyboardEditText, showing: Boolean)
  }

  fun setOnKeyboardListener(listener: KeyboardListener) {
    this.listener = listener
  }
}
