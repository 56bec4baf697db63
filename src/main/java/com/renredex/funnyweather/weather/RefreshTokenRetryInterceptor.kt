package com.renredex.funnyweather.weather

import com.renredex.funnyweather.user.UserRepository
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a request once when it is refused with HTTP 401 and the stored token has changed since
 * the request was built; the retry carries the current token.
 */
class RefreshTokenRetryInterceptor(private val userRepository: UserRepository) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code != HTTP_UNAUTHORIZED) {
            return response
        }
        val token = runBlocking { userRepository.getToken() }
        if (token == null || request.header("Authorization") == "Bearer $token") {
            return response
        }
        response.close()
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }

    companion object {
        private const val HTTP_UNAUTHORIZED = 401
    }
}
