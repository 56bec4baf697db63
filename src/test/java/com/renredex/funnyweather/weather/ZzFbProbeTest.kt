package com.renredex.funnyweather.weather

import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZzFbProbeTest : AppTest() {
    @Test
    fun probe() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        println("INIT " + com.google.firebase.FirebaseApp.initializeApp(app))
        Thread.getAllStackTraces().keys.forEach { println("TH ${it.name} daemon=${it.isDaemon}") }
    }
}
