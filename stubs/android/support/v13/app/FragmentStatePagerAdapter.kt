// Replacement for the support-v13 FragmentStatePagerAdapter over android.app.Fragment: like the
// FragmentPagerAdapter replacement, but a page that leaves has its fragment removed, and getItem
// gives a new one when the page comes back (the fragments' saved state is not kept).
package android.support.v13.app

import android.app.Fragment
import android.app.FragmentManager
import android.util.SparseArray
import android.view.ViewGroup

abstract class FragmentStatePagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    private val fragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
            fragments[position] ?: hidden(getItem(position)).also {
                fragments.put(position, it)
                transaction().add(container.id, it)
            }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        fragments.remove(position)
        transaction().remove(item as Fragment)
    }
}
