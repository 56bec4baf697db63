/*
 * Carries a phrase's text and condition, plus a reassignable _id string.
 */
package com.renredex.funnyweather.weather

data class SubmitPhraseResponse(val text: String, val condition: String, var _id: String)
