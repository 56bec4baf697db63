/*
 * Exercises the phrases screen reached from the weather screen's submit button: submitting a
 * phrase, toggling likes in the submitted and liked tabs, and the liked tab's state after a failed
 * load. Each test calls start, which sets up a returning user in Lima and waits for a temperature
 * to show. It then calls openPhrases, which taps the submit button and waits for the phrase
 * fragment with its spinner gone. list walks the view tree and picks the first phrase RecyclerView
 * that is shown. rows turns each laid-out row of that list into its shown texts.
 */
package com.renredex.funnyweather.phrase

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.phrase.liked.LikedPhrasesFragment
import com.renredex.funnyweather.weather.BACKEND_URL_PROPERTY
import com.renredex.funnyweather.weather.provideWeatherService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The phrases screen, opened from the weather screen's submit button. */
@RunWith(RobolectricTestRunner::class)
class PhrasesTest : AppTest() {

    /**
     * Set by start. Every helper below reads it, so calling any of them before start throws.
     */
    private lateinit var activity: MainActivity
    private fun texts() = TestApp.shownTexts(activity.window.decorView)
    private fun nav() = TestApp.navHost(activity).navController

    /** Lets the throttled buttons take the next tap. */
    private fun pause() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun start() {
        returningUser(Location("Lima", -12.05, -77.04))
        activity = TestApp.open(MainActivity::class.java).get()
        // A shown text ending in "°" marks that the weather has loaded.
        TestApp.waitUntil { texts().any { it.endsWith("°") } }
    }

    private fun openPhrases() {
        activity.findViewById<View>(R.id.submitPhraseButton).performClick()
        // Waiting for the spinner to be GONE as well makes sure the first load has finished before
        // rows are read. The safe call copes with the spinner not yet being in the tree.
        TestApp.waitUntil { nav().currentDestination?.id == R.id.submitPhraseFragment && activity.findViewById<View>(R.id.progressSpinner)?.visibility == View.GONE }
    }

    /** The shown phrase list. */
    private fun list(v: View = activity.window.decorView): RecyclerView? =
        if (v.id == R.id.phraseRecyclerView && v.isShown) v as RecyclerView
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }

    /** The rows of the shown phrase list, each as its texts. */
    private fun rows(): List<List<String>> =
        list()?.let { l -> (0 until l.childCount).map { TestApp.shownTexts(l.getChildAt(it)) } } ?: emptyList()

    /**
     * The row index counts laid-out children, not adapter positions. The !! throws if no list is
     * shown.
     */
    private fun tapLike(row: Int) = list()!!.getChildAt(row).findViewById<View>(R.id.likeButton).performClick()

    @Test
    fun submitsAPhraseAndListsItPendingWithItsLikes() {
        start()
        openPhrases()
        assertTrue(texts().contains(activity.getString(R.string.empty_submitted_phrase_list_text)))
        // Submitting with an empty phrase must set the empty-phrase error text.
        activity.findViewById<View>(R.id.submitPhraseButton).performClick()
        assertEquals(activity.getString(R.string.error_text_empty_phrase), activity.findViewById<TextView>(R.id.errorTextView).text)
        // Otherwise the next submit tap would fall inside the throttle window of the tap just
        // made.
        pause()

        // Spinner positions follow WeatherCondition's declaration order, so the ordinal selects
        // SNOW.
        activity.findViewById<Spinner>(R.id.weatherConditionSpinner).setSelection(WeatherCondition.SNOW.ordinal)
        activity.findViewById<EditText>(R.id.phraseEditText).setText("Snowmen are just cold people")
        activity.findViewById<View>(R.id.submitPhraseButton).performClick()
        // A successful submit returns to the weather screen, which shows the success message.
        TestApp.waitUntil {
            nav().currentDestination?.id == R.id.weatherFragment &&
                texts().contains(activity.getString(R.string.submit_phrase_success_text))
        }

        openPhrases()
        TestApp.waitUntil { rows().isNotEmpty() }
        // A new submission is listed with its condition, a PENDING status, its text and zero
        // likes, in that order.
        assertEquals(listOf("SNOW", "PENDING", "Snowmen are just cold people", "0"), rows()[0])
        // The like button toggles: like, then unlike.
        tapLike(0)
        // The like count is the row's last shown text.
        TestApp.waitUntil { rows().firstOrNull()?.last() == "1" }
        pause()
        tapLike(0)
        TestApp.waitUntil { rows().firstOrNull()?.last() == "0" }
    }

    @Test
    fun likedTabListsLikedPhrasesAndUnlikes() {
        start()
        // The phrase on the weather screen is liked there first, so the liked tab has something to
        // list.
        val phrase = activity.findViewById<TextView>(R.id.phraseTextView).text.toString()
        val likes = activity.findViewById<TextView>(R.id.likeButton)
        val before = likes.text.toString()
        likes.performClick()
        // Any change in the count text means the like went through.
        TestApp.waitUntil { likes.text.toString() != before }
        openPhrases()
        // Page 1 of the ViewPager2 is the liked tab.
        activity.findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        TestApp.waitUntil { rows().any { phrase in it } }
        // Only one phrase was liked, so exactly one row is expected.
        assertEquals(1, rows().size)
        assertTrue("liked rows show no badge", "APPROVED" !in rows()[0])

        tapLike(0)
        // Unliking in the liked tab removes the row, shows a snackbar and leaves the empty-list
        // text.
        TestApp.waitUntil { texts().contains(activity.getString(R.string.snackbar_unliked_phrase)) }
        assertTrue(texts().contains(activity.getString(R.string.empty_liked_phrase_list_text)))
    }

    @Test
    fun likedTabHidesItsSpinnerWhenTheListFailsToLoad() {
        start()
        // From here the phrase requests go to a path the backend doesn't serve, so they fail.
        System.setProperty(BACKEND_URL_PROPERTY, TestApp.backend.url + "gone/")
        // Only the service built while the property points at the unserved path uses it. The
        // property is restored at once, so anything built later reaches the normal backend URL.
        val failing = PhraseService(provideWeatherService(GlobalContext.get().get()))
        System.setProperty(BACKEND_URL_PROPERTY, TestApp.backend.url)
        // Replacing the PhraseService binding in Koin means the phrases screen, opened next, is
        // given the failing service.
        loadKoinModules(module { single { failing } })
        openPhrases()
        activity.findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        // The liked tab reports its failure in a snackbar; the submitted tab does so in its own row.
        TestApp.waitUntil {
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() ==
                activity.getString(R.string.error_text_generic)
        }
        // The liked fragment is a child of the nav host's current fragment, which holds the
        // ViewPager2 pages. single throws unless exactly one such fragment exists.
        val liked = TestApp.navHost(activity).childFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.fragments.filterIsInstance<LikedPhrasesFragment>().single()
        // The spinner must end up GONE even though the load failed.
        assertEquals(View.GONE, liked.requireView().findViewById<View>(R.id.progressSpinner).visibility)
    }
}
