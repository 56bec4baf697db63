/*
 * Pairs a message string with an id in an immutable data class.
 */
package com.renredex.funnyweather.model

data class Summary(val message: String, val id: String)
