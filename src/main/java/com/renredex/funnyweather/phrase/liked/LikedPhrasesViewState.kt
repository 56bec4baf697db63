/*
 * Sealed set of screen states. UnlikedPhrase is a Loaded variant that marks a list refreshed after
 * an unlike.
 */
package com.renredex.funnyweather.phrase.liked

import com.renredex.funnyweather.model.Phrase

sealed class LikedPhrasesViewState {
    open class Loaded(val phrases: List<Phrase>) : LikedPhrasesViewState()
    object Loading : LikedPhrasesViewState()
    object Error : LikedPhrasesViewState()
    class UnlikedPhrase(phrases: List<Phrase>) : Loaded(phrases)
}
