package com.renredex.funnyweather

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a fresh install would and shows what its screen shows; also the README's start
 * command, which leaves a picture of the window in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppTest() {

    @Test
    fun freshInstallOpensOnboardingWelcome() {
        val activity = TestApp.open(MainActivity::class.java).get()
        val root = activity.window.decorView
        TestApp.waitUntil { TestApp.shownTexts(root).isNotEmpty() }
        val texts = TestApp.shownTexts(root)
        println("The screen shows:\n" + texts.joinToString("\n") { "  $it" })
        File("target/start-screen.png").outputStream().use {
            root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.onboarding_welcome_title)))
    }
}
