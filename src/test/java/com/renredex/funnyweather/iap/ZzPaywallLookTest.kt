package com.renredex.funnyweather.iap

import android.app.Application
import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.TestApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZzPaywallLookTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun look(user: String) {
        BillingDouble.resetSingletons(); BillingDouble.install(app)
        app.getSharedPreferences("paywall", 0).edit().putString("user_id", user).commit()
        app.getSharedPreferences("onboarding", 0).edit().putBoolean("completed", true).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.waitUntil { TestApp.shownTexts(a.window.decorView).size > 3 }
        println("TEXTS $user " + TestApp.shownTexts(a.window.decorView))
        File("target/paywall-$user.png").outputStream().use { a.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun dark() = look("dark")
    @Test fun light() = look("light1")
}
