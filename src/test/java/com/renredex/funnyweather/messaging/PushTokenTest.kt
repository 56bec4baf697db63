/*
 * Checks that push tokens reach the backend under the id from UserRepository. A token arrives once
 * through MessagingService when it receives a new token, and once through
 * PushNotifications.initialize when a token already sits in Firebase Messaging's store.
 * backendToken asks the test backend for the current user's token, so both tests poll until the
 * expected value appears.
 */
package com.renredex.funnyweather.messaging

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.messaging
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.user.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()


    private fun backendToken() = TestApp.backend.fcmToken(runBlocking { GlobalContext.get().get<UserRepository>().getId() })

    @Test
    fun aNewTokenGoesToTheBackendForThisUser() {
        // Builds and creates the service under Robolectric, then calls onNewToken on it directly.
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("rotated-token")
        TestApp.waitUntil { backendToken() == "rotated-token" }
    }

    @Test
    fun initializeUploadsTheTokenFirebaseHolds() {
        // Firebase can't register here: a token an earlier registration left in its store stands in.
        val store = FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app)!!
        // The token is stored under the sender id taken from the app's resources. initialize is
        // then expected to find it there without any registration.
        store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "", app.getString(R.string.gcm_defaultSenderId), "stored-token", "1")

        PushNotifications.initialize(GlobalContext.get().get())
        // initialize also turns on Firebase Messaging auto-init.
        assertTrue(Firebase.messaging.isAutoInitEnabled)
        TestApp.waitUntil { backendToken() == "stored-token" }
    }
}
