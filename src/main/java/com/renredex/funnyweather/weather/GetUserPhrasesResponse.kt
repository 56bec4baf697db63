/*
 * Carries a user's liked and submitted phrase lists, either of which may be null.
 */
package com.renredex.funnyweather.weather

import com.renredex.funnyweather.model.Phrase

data class GetUserPhrasesResponse(val liked: List<Phrase>?, val submitted: List<Phrase>?)
