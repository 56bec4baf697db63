package com.renredex.funnyweather.weather

import android.content.Context
import android.view.View
import android.view.MotionEvent
import android.os.SystemClock
import android.widget.Button
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WeatherScreenTest : AppTest() {
    private val app: Context = ApplicationProvider.getApplicationContext()

    private fun start(l: Location = Location("Paris", 48.85, 2.35)): MainActivity {
        app.getSharedPreferences("main", 0).edit().putBoolean("run_before_3", true).commit()
        runBlocking { LocationRepository(app).apply { save(l); setSelectedLocation(l) } }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun explore2() {
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("UNCAUGHT in ${t.name}: $e"); e.printStackTrace(System.out) }
        println("APPS " + com.google.firebase.FirebaseApp.getApps(app) + " " + app.resources.getIdentifier("google_app_id", "string", app.packageName) + " " + app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers?.map { it.name + "/" + it.authority })
        org.robolectric.shadows.ShadowLog.getLogs().forEach { println("LOG0 ${it.tag} ${it.msg}") }
        println("CP " + app.contentResolver.acquireContentProviderClient("com.renredex.funnyweather.firebaseinitprovider") + " " + app.contentResolver.acquireContentProviderClient("com.renredex.funnyweather.fileprovider"))
        println("OPTS " + com.google.firebase.FirebaseOptions.fromResource(app))
        println("INIT " + com.google.firebase.FirebaseApp.initializeApp(app))
        org.robolectric.shadows.ShadowLog.getLogs().forEach { println("LOG1 ${it.tag} ${it.msg}") }
        repeat(4) { org.koin.core.context.stopKoin(); (app as com.renredex.funnyweather.FunnyWeatherApplication).onCreate() }
        println("CRASH " + com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled())
        val activity = start()
        val root = activity.window.decorView
        TestApp.waitUntil { TestApp.shownTexts(root).contains("Paris") }
        val d = ShadowDialog.getLatestDialog()
        println("DIALOG " + d + " " + d?.isShowing + " " + d?.let { TestApp.shownTexts(it.window!!.decorView) })
        println("PREFS " + app.getSharedPreferences("ratingprompt", 0).all)
        org.robolectric.shadows.ShadowLog.getLogs().filter { it.tag != null && (it.tag.startsWith("FA") || it.tag.contains("Firebase") || it.tag.contains("Crash")) }.forEach { println("LOG ${it.tag} ${it.msg}") }
        activity.findViewById<Button>(R.id.shareButton).performClick()
        TestApp.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val i = shadowOf(activity).nextStartedActivity
        println("SHARE " + i + " " + i.extras?.keySet()?.toList() + " " + (i.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT))?.let { it.toString() + it.extras?.get(android.content.Intent.EXTRA_STREAM) })
        println("CACHE " + app.cacheDir.listFiles()?.map { it.name + ":" + it.length() })
        if (System.getProperty("noswipe") != null) return
        val srl = activity.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        println("SRL " + srl.width + "x" + srl.height)
        val t = SystemClock.uptimeMillis()
        fun ev(a: Int, y: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), a, 100f, y, 0).also { srl.dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, 10f)
        for (y in 20..600 step 20) ev(MotionEvent.ACTION_MOVE, y.toFloat())
        ev(MotionEvent.ACTION_UP, 600f)
        repeat(10) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Thread.sleep(200); println("REFRESHING " + srl.isRefreshing + " " + TestApp.shownTexts(root)) }
    }

    @Test
    fun explore() {
        println("TIME " + System.currentTimeMillis() + " " + java.util.Date().time)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        println("TIME2 " + System.currentTimeMillis() + " " + java.util.Date().time)
        runBlocking { UserPrefsRepository(app).run { set(get().copy(temperatureUnit = TemperatureUnit.CELSIUS, textToSpeechEnabled = true)) } }
        val activity = start()
        val root = activity.window.decorView
        TestApp.waitUntil { TestApp.shownTexts(root).contains("Paris") }
        println("SCREEN " + TestApp.shownTexts(root))
        println("STATUS " + Integer.toHexString(activity.window.statusBarColor))
        println("TTS " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        val rv = activity.findViewById<RecyclerView>(R.id.weatherRecyclerView)
        rv.scrollToPosition(1)
        TestApp.waitUntil { rv.findViewHolderForAdapterPosition(1) != null }
        println("DETAILS " + TestApp.shownTexts(rv.findViewHolderForAdapterPosition(1)!!.itemView))
        println("DIALOG " + ShadowDialog.getLatestDialog())
        rv.scrollToPosition(0)
        TestApp.waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        activity.findViewById<Button>(R.id.likeButton).performClick()
        TestApp.waitUntil(3000) { false.also { println("LIKE " + activity.findViewById<Button>(R.id.likeButton).text) ; Thread.sleep(300)} }
    }
}
