/*
 * Pager adapter over a fixed fragment array: the page count is the array length and each position
 * returns the fragment at that index.
 */
package co.belvazo.outoftune.util

import android.app.Fragment
import android.app.FragmentManager
import android.support.v13.app.FragmentPagerAdapter

class ArrayFragmentAdapter(fragmentManager: FragmentManager, val fragments: Array<Fragment>) : FragmentPagerAdapter(fragmentManager) {
    override fun getCount() = fragments.size
    override fun getItem(position: Int): Fragment = fragments[position]
}
