package co.valmera.app.ui.common.viewpager.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** The store's tab pages. A page's fragment is tagged by its title, so it can be found again. */
@Suppress("DEPRECATION")
class CoursesPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String?>()

    companion object {
        /** The fragment that the pager with this view id already holds under the tag, if any. */
        fun findFragment(fragmentManager: FragmentManager, viewPagerId: Int, tag: String): Fragment? =
            fragmentManager.findFragmentByTag("android:switcher:$viewPagerId:$tag")
    }

    /**
     * A null title hashes to 0. Two titles with the same hash share an item id and would find the
     * same fragment.
     */
    fun getFragmentTag(title: String?) = title.hashCode().toString()

    fun addFragment(fragment: Fragment, title: String?) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getItem(position: Int) = fragments[position]

    /**
     * The id follows the title, not the position, so a page keeps its fragment when pages shift.
     */
    override fun getItemId(position: Int) = getFragmentTag(titles[position]).toLong()

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = titles[position]
}
