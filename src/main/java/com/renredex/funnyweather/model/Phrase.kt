/*
 * Holds one phrase text tied to a condition string, with optional like and status data.
 */
package com.renredex.funnyweather.model

data class Phrase(
        val _id: String,
        val text: String,
        val condition: String,
        val likes: Int?,
        val likedByUser: Boolean?,
        val status: String?)
