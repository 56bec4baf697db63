/*
 * Keeps the submitted phrases screen in one LiveData that each action moves through Loading and
 * then to Loaded, PhraseSubmitted or Error. Reading viewState starts the first load. The load,
 * submitPhrase and toggleLikePhrase run their backend calls in viewModelScope, so their work stops
 * when the ViewModel is cleared. Each failure is logged through Analytics and shown as a plain
 * Error.
 */
package com.renredex.funnyweather.phrase.submitted

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.model.Phrase
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.phrase.PhraseService
import kotlinx.coroutines.launch

class SubmittedPhrasesViewModel(private val phraseService: PhraseService) : ViewModel() {

    private val _viewState = MutableLiveData<SubmittedPhrasesViewState>()

    /**
     * The user's submitted phrases load on the first read.
     */
    val viewState: LiveData<SubmittedPhrasesViewState>
        get() {
            // A null value means nothing has been loaded yet; once Loading is set, later reads
            // start no further load, even after an Error.
            if (_viewState.value == null) {
                loadSubmittedPhrases()
            }
            return _viewState
        }

    private fun loadSubmittedPhrases() {
        // Set before the coroutine starts, so a second read of viewState in the meantime does not
        // launch a duplicate load.
        _viewState.value = SubmittedPhrasesViewState.Loading
        viewModelScope.launch {
            try {
                _viewState.value = SubmittedPhrasesViewState.Loaded(phraseService.getSubmittedPhrases())
            } catch (e: Exception) {
                Analytics.log(TAG, "Error loading submitted phrases", e)
                _viewState.value = SubmittedPhrasesViewState.Error()
            }
        }
    }

    /**
     * A blank phrase is not sent and gives the empty phrase error.
     */
    fun submitPhrase(text: String, condition: WeatherCondition) {
        // Checked before trimming; text that is not blank is trimmed before it is sent, e.g. " hi
        // " goes out as "hi".
        if (text.isBlank()) {
            _viewState.value = SubmittedPhrasesViewState.Error(emptyPhrase = true)
            return
        }
        _viewState.value = SubmittedPhrasesViewState.Loading
        viewModelScope.launch {
            try {
                phraseService.submitPhrase(text.trim(), condition)
                // On success the state becomes PhraseSubmitted; the list is not fetched again
                // here.
                _viewState.value = SubmittedPhrasesViewState.PhraseSubmitted
            } catch (e: Exception) {
                Analytics.log(TAG, "Error submitting phrase", e)
                _viewState.value = SubmittedPhrasesViewState.Error()
            }
        }
    }

    /**
     * Unlikes a phrase the user likes and likes any other, then shows the list fetched again.
     */
    fun toggleLikePhrase(phrase: Phrase) {
        // No Loading state is set, so the current list stays on screen until the fetched list
        // replaces it.
        viewModelScope.launch {
            try {
                // A null likedByUser counts as not liked, so such a phrase gets liked.
                if (phrase.likedByUser == true) {
                    phraseService.unlike(phrase._id)
                } else {
                    phraseService.like(phrase._id)
                }
                // Fetches the whole submitted list again instead of patching the one phrase with
                // the like or unlike answer.
                _viewState.value = SubmittedPhrasesViewState.Loaded(phraseService.getSubmittedPhrases())
            } catch (e: Exception) {
                Analytics.log(TAG, "Error liking phrase", e)
                _viewState.value = SubmittedPhrasesViewState.Error()
            }
        }
    }

    companion object {
        const val TAG = "SubmittedPhrasesViewModel"
    }
}
