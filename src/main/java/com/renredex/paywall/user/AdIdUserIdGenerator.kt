package com.renredex.paywall.user

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device's advertising id. The app cannot renew it, and it is missing where Google Play
 * services are not; both cases answer with the all-zero id, which PaywallService replaces by a
 * UUID.
 */
class AdIdUserIdGenerator(private val context: Context) : UserIdGenerator {

    companion object {
        private const val ZERO_ID = "00000000-0000-0000-0000-000000000000"
    }

    override suspend fun get(forceNew: Boolean): String {
        if (forceNew) {
            return ZERO_ID
        }
        // getAdvertisingIdInfo blocks and must not run on the main thread.
        return withContext(Dispatchers.IO) {
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ZERO_ID
            } catch (e: Exception) {
                ZERO_ID
            }
        }
    }
}
