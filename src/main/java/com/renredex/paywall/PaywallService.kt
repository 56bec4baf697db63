/*
 * Fetches a paywall definition from a backend, caches it, and records user events against it. A
 * process-wide singleton is used. get() calls load(), which sets userId and then calls the backend
 * with up to three retries. The response is turned into a Paywall, and unknown products or bad
 * config JSON are dropped along the way. The backend's auth value is built from appId and the
 * current userId, so each backend call first makes sure userId is set. Failures are not thrown to
 * callers. They are emitted on the error flow, and callers get an empty Paywall instead.
 */
package com.renredex.paywall

import android.content.Context
import android.util.Base64
import com.renredex.paywall.user.AdIdUserIdGenerator
import com.renredex.paywall.user.UserIdGenerator
import com.renredex.paywall.user.UuidUserIdGenerator
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class PaywallService private constructor(context: Context, options: PaywallOptions) {

    companion object {
        @Volatile
        private var INSTANCE: PaywallService? = null

        private const val TRY_TIMES = 3
        private val RETRY_WAIT = mapOf(
            0 to 400L,
            1 to 800L
        )

        /**
         * Double-checked locking. Once an instance exists, later calls return it and ignore their
         * context and options.
         */
        fun getInstance(context: Context, options: PaywallOptions): PaywallService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PaywallService(context, options).also {
                    INSTANCE = it
                }
            }
        }
    }

    private val context = context

    /**
     * This is true whenever any debug options object is given, even if newUserEveryRequest is
     * false.
     */
    private var debugMode: Boolean = options.debugMode != null

    private var cachedPaywall: Paywall? = null

    private val userIdGenerator: UserIdGenerator = when (options.userIdGenerationOptions.generationStrategy) {
        UserIdGenerationStrategy.AdId -> AdIdUserIdGenerator(context)
        UserIdGenerationStrategy.Uuid -> UuidUserIdGenerator(context)
    }

    private var newUserEveryRequest = options.debugMode?.newUserEveryRequest == true

    private var userId: String? = null

    private val appId = options.appId

    private val versionCode = options.appVersionCode

    /**
     * The lambda Base64-encodes "appId:userId" and reads userId each time it runs. If userId has
     * not been assigned yet, this yields "appId:null".
     */
    private val backendService: PaywallBackendService = createPaywallBackendService(options.url) {
        Base64.encodeToString((appId.plus(":").plus(userId)).toByteArray(), Base64.NO_WRAP)
    }

    /**
     * It has no replay or buffer, so an error emitted while no collector is subscribed is lost.
     */
    private val _error = MutableSharedFlow<Exception>()

    val error: SharedFlow<Exception> = _error

    suspend fun preload() {
        get()
    }

    suspend fun get(): Paywall {
        // Only a paywall with an id is cached. The empty fallback from a failed load is returned
        // but not cached, so the next get() loads again.
        if (cachedPaywall?.id != null) {
            return cachedPaywall as Paywall
        }

        val paywall = load()
        if (paywall.id != null) {
            cachedPaywall = paywall
        }

        return paywall
    }

    private suspend fun load(): Paywall {
        // Assigned again on every load. With newUserEveryRequest set, each load runs under a fresh
        // id.
        userId = getUserId()
        try {
            val response = getWithRetry()
            return toMaterializedPaywall(response)
        } catch (e: Exception) {
            _error.emit(e)
        }

        return Paywall(null, RemoteConfig(emptyMap(), listOf()), listOf())
    }

    private suspend fun getWithRetry(): GetPaywallResponse {
        return withContext(Dispatchers.IO) {
            // Trace: attempt 0 fails and waits 400 to 449 ms. Attempt 1 fails and waits 800 to 849
            // ms. Attempt 2 fails, has no RETRY_WAIT entry and so waits 0 ms, then rethrows to
            // load().
            for (i in 0 until TRY_TIMES) {
                try {
                    return@withContext backendService.getPaywall(versionCode)
                } catch (e: Exception) {
                    delay(retryWaitWithJitter(i))
                    if (i == TRY_TIMES - 1) {
                        throw e
                    }
                }
            }

            // Every loop path returns or rethrows. This line only runs if TRY_TIMES is zero or
            // less.
            throw Error("Unreachable")
        }
    }

    private fun retryWaitWithJitter(attempt: Int): Long {
        // Random.nextLong(50) adds 0 to 49 ms of jitter. Attempts without a map entry wait 0.
        return RETRY_WAIT[attempt]?.let { it + Random.nextLong(50) } ?: 0
    }

    suspend fun recordEvent(eventType: EventType) {
        // Any event that is neither Impression nor a ProductEvent is ignored without being sent.
        if (eventType == EventType.Impression) {
            return recordCustomEvent(eventType.id)
        } else if (eventType is EventType.ProductEvent) {
            return recordCustomEvent(eventType.id, eventType.product)
        }
    }

    suspend fun recordCustomEvent(type: String, product: String? = null) {
        // Debug mode turns off event sending, including when it is switched on later through
        // enableDebugMode().
        if (debugMode) {
            return
        }

        try {
            // An event sent before the first load (the impression) needs the user id too.
            userId = userId ?: getUserId()
            backendService.recordEvent(RecordEventRequest(type, product))
        } catch (e: Exception) {
            _error.emit(e)
        }
    }

    suspend fun resetUserId() {
        userId = getUserId(true)
    }

    fun enableDebugMode() {
        debugMode = true
    }

    private suspend fun toMaterializedPaywall(paywallResponse: GetPaywallResponse): Paywall {
        return Paywall(
            id = paywallResponse.id,
            remoteConfig = getRemoteConfig(paywallResponse.config),
            products = getProducts(paywallResponse.products)
        )
    }

    private fun getProducts(productResponse: List<GetPaywallProduct>?): List<Product> {
        // A product is kept only if it has an id and a type that ProductType.fromId recognises.
        // Because of this filter, the !! in the map below cannot fail.
        return productResponse?.filter {
            it.id != null && ProductType.fromId(it.type ?: "") != null
        }?.map {
            Product(
                id = it.id!!,
                type = ProductType.fromId(it.type ?: "")!!,
                offerId = it.offerId
            )
        } ?: emptyList()
    }

    private suspend fun getRemoteConfig(configResponse: GetPaywallRemoteConfig?): RemoteConfig {
        if (configResponse == null) {
            return RemoteConfig(emptyMap(), listOf())
        }

        // The user defined config may not be valid JSON; parsing errors are reported and an
        // empty map is used instead
        val userDefinedJson = configResponse.userDefined ?: ""
        val userDefined: Map<String, Any> = try {
            // Gson returns null for empty input, so a missing userDefined string becomes an empty
            // map.
            Gson().fromJson(userDefinedJson, HashMap::class.java) as HashMap<String, Any>? ?: emptyMap()
        } catch (e: JsonSyntaxException) {
            _error.emit(e)
            emptyMap()
        }

        return RemoteConfig(
            userDefined = userDefined,
            products = getProducts(configResponse.products)
        )
    }

    private suspend fun getUserId(forceNewId: Boolean? = false): String {
        // A new id is requested when newUserEveryRequest is set or forceNewId is true
        val userId =
            userIdGenerator.get(this.newUserEveryRequest || forceNewId == true)

        if (userId == "00000000-0000-0000-0000-000000000000") {
            // Generate an uuid instead since the AdId value is no longer valid
            return UuidUserIdGenerator(context).get(
                this.newUserEveryRequest || forceNewId == true
            )
        }
        return userId
    }
}
