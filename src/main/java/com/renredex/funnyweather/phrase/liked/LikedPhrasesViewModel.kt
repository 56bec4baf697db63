/*
 * Exposes the user's liked phrases to a screen as a stream of view states. Reading viewState
 * starts the first load lazily, and unlikePhrase removes one like and then publishes the refreshed
 * list. Both paths run in viewModelScope, call PhraseService, and turn any exception into a logged
 * Error state.
 */
package com.renredex.funnyweather.phrase.liked

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.model.Phrase
import com.renredex.funnyweather.phrase.PhraseService
import kotlinx.coroutines.launch

class LikedPhrasesViewModel(private val phraseService: PhraseService) : ViewModel() {

    private val _viewState = MutableLiveData<LikedPhrasesViewState>()

    val viewState: LiveData<LikedPhrasesViewState>
        get() {
            // Loading is set before the coroutine starts, so later reads see a non-null value and
            // do not start a second load.
            if (_viewState.value == null) {
                loadLikedPhrases()
            }
            return _viewState
        }

    private fun loadLikedPhrases() {
        _viewState.value = LikedPhrasesViewState.Loading

        viewModelScope.launch {
            try {
                _viewState.value = LikedPhrasesViewState.Loaded(phraseService.getLikedPhrases())
            } catch (e: Exception) {
                Analytics.log(TAG, ERROR_MSG, e)
                _viewState.value = LikedPhrasesViewState.Error
            }
        }
    }

    fun unlikePhrase(phrase: Phrase) {
        viewModelScope.launch {
            try {
                phraseService.unlike(phrase._id)
                // The list is fetched again after the unlike instead of being edited locally.
                // UnlikedPhrase extends Loaded, so observers that match Loaded still render it.
                _viewState.value = LikedPhrasesViewState.UnlikedPhrase(phraseService.getLikedPhrases())
            } catch (e: Exception) {
                Analytics.log(TAG, ERROR_MSG, e)
                _viewState.value = LikedPhrasesViewState.Error
            }
        }
    }

    companion object {
        val TAG: String = this::class.simpleName!!
        const val ERROR_MSG = "Error loading liked phrases"
    }
}
