package com.renredex.funnyweather

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.renredex.backendstub.BackendStub
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.weather.BACKEND_URL_PROPERTY
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: the backend stand-in, started once and named by the app's base-URL
 * setting, and waiting for the app's background work on the main looper.
 */
object TestApp {
    val backend: BackendStub by lazy {
        BackendStub.start().also { System.setProperty(BACKEND_URL_PROPERTY, it.url) }
    }

    /** Runs the main looper until the condition holds, letting IO threads and the backend answer. */
    fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The activities the test opened; see [closeOpened]. */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Creates, starts and resumes the activity, as the launcher does. */
    fun <T : Activity> open(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(activityClass, intent).setup().also { opened += it }

    /**
     * Destroys the test's activities, which cancels their screens' work: a request still running
     * can't then show anything, such as a snackbar, in the next test's window. First a shown
     * snackbar times out and hides: Robolectric drops the queued timeout when the test ends, and the
     * app-wide SnackbarManager would keep that snackbar as the current one, in the way of the next
     * test's snackbars.
     */
    fun closeOpened() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        opened.forEach { it.close() }
        opened.clear()
    }

    /** The fragment that hosts MainActivity's navigation graph. */
    fun navHost(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment

    /** The texts of the shown TextViews, in layout order. */
    fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

/** Each test starts the Application, and with it Koin, again. */
abstract class AppTest {
    init {
        TestApp.backend
    }

    /**
     * Robolectric starts no content providers: this does what FirebaseInitProvider and WorkManager's
     * initializer do at start, and drops the database singleton bound to the previous test's app.
     */
    @Before
    fun startLikeDevice() {
        val app: Application = ApplicationProvider.getApplicationContext()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .let { (it.get(null) as AppDatabase?)?.close(); it.set(null, null) }
        // Robolectric's binder for the Firebase Sessions service is null, which Sessions can't send to.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"),
            Messenger(Handler(Looper.getMainLooper())).binder
        )
        FirebaseApp.initializeApp(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** A user past the onboarding (MainActivity opens the weather screen) with [places] saved, the first selected. */
    protected fun returningUser(vararg places: Location) {
        val app: Application = ApplicationProvider.getApplicationContext()
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putBoolean("run_before_3", true).commit()
        runBlocking {
            LocationRepository(app).run { places.forEach { save(it) }; places.firstOrNull()?.let { setSelectedLocation(it) } }
        }
    }

    @After
    fun stopApp() {
        TestApp.closeOpened()
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }
}
