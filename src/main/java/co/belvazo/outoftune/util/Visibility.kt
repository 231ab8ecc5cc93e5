package co.belvazo.outoftune.util

import android.view.View

/**
 * True shows the view; false makes it GONE, so it also leaves the layout. Reads true only when
 * VISIBLE.
 */
var View.visi: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

// The JVM names keep these apart from the property's accessors above.
@JvmName("setVisibility")
fun View.setVisi(visible: Boolean) {
    visi = visible
}

@JvmName("setVisibilityOf")
fun setVisi(view: View, visible: Boolean) {
    view.visi = visible
}

@JvmName("isVisible")
fun getVisi(view: View) = view.visi
