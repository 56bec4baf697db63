/*
 * Hosts two phrase tabs in a ViewPager2 and labels each tab from TAB_LABELS by position through
 * TabLayoutMediator. It also installs the layout's toolbar as the activity's action bar and shows
 * an up arrow that navigates up the nav graph.
 */
package com.renredex.funnyweather.phrase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.renredex.funnyweather.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class PhraseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_phrase, container, false)
        view.findViewById<ViewPager2>(R.id.viewPager).apply {
            adapter = PhraseViewPagerAdapter(this@PhraseFragment)
        }.also { viewPager ->
            view.findViewById<TabLayout>(R.id.tabLayout).let { tabLayout ->
                TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                    tab.text = TAB_LABELS[position]
                    // Runs once per tab while the mediator builds its tabs and selects that tab's
                    // page with a smooth scroll.
                    viewPager.setCurrentItem(tab.position, true)
                }
            }.attach()
        }
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }
        (activity as AppCompatActivity).let { appCompatActivity ->
            appCompatActivity.setSupportActionBar(toolbar)
            // The cast above throws unless the host is an AppCompatActivity; the non-null
            // assertion relies on setSupportActionBar having just set the bar.
            appCompatActivity.supportActionBar!!.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setDisplayShowHomeEnabled(true)
            }
        }
        return view
    }

    companion object {
        /**
         * Indexed by page position, so the adapter must report no more pages than this list has
         * entries.
         */
        private val TAB_LABELS = listOf("SUBMITTED", "LIKED")
    }
}
