/*
 * Builds a new fragment for each of the pager's two pages whenever ViewPager2 asks for one.
 */
package com.renredex.funnyweather.phrase

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.renredex.funnyweather.phrase.liked.LikedPhrasesFragment
import com.renredex.funnyweather.phrase.submitted.SubmittedPhrasesFragment

/**
 * Two tabs in the order of PhraseFragment's labels: SUBMITTED, then LIKED.
 */
class PhraseViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = 2

    /**
     * Any position other than 0 gives the liked tab, so the item count and this mapping must be
     * changed together.
     */
    override fun createFragment(position: Int): Fragment =
        if (position == 0) SubmittedPhrasesFragment() else LikedPhrasesFragment()
}
