// Replacement for the support-v13 FragmentPagerAdapter over android.app.Fragment: a ViewPager adapter
// that adds the fragments getItem gives through the FragmentManager, detaches them when their page
// leaves and attaches them again when it comes back; the current page's fragment gets the user
// visible hint.
package android.support.v13.app

import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

abstract class FragmentPagerAdapter(protected val fragmentManager: FragmentManager) : PagerAdapter() {

    private var transaction: FragmentTransaction? = null
    private var primaryItem: Fragment? = null

    abstract fun getItem(position: Int): Fragment

    protected fun transaction(): FragmentTransaction = transaction ?: fragmentManager.beginTransaction().also { transaction = it }

    /** A fragment getItem has just given, not yet the current page. */
    protected fun hidden(fragment: Fragment) = fragment.apply {
        setMenuVisibility(false)
        userVisibleHint = false
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val tag = "android:switcher:${container.id}:$position"
        return fragmentManager.findFragmentByTag(tag)?.also { transaction().attach(it) }
                ?: hidden(getItem(position)).also { transaction().add(container.id, it, tag) }
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        transaction().detach(item as Fragment)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        if (item === primaryItem) return
        primaryItem?.let { hidden(it) }
        primaryItem = (item as Fragment).apply {
            setMenuVisibility(true)
            userVisibleHint = true
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        transaction?.commitNowAllowingStateLoss()
        transaction = null
    }

    override fun isViewFromObject(view: View, item: Any) = (item as Fragment).view === view
}
