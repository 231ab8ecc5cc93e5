/*
 * Filter that keeps only letters and digits.
 */
package co.belvazo.outoftune.util

import android.text.LoginFilter

class NameFilter : LoginFilter.UsernameFilterGeneric() {
    override fun isAllowed(c: Char) = c.isLetterOrDigit()
}
