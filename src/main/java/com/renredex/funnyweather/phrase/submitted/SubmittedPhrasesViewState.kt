package com.renredex.funnyweather.phrase.submitted

import com.renredex.funnyweather.model.Phrase

sealed class SubmittedPhrasesViewState {
    object Loading : SubmittedPhrasesViewState()

    /**
     * emptyPhrase is true when the submitted text was blank; any other failure leaves it false.
     */
    data class Error(val emptyPhrase: Boolean? = false) : SubmittedPhrasesViewState()
    object PhraseSubmitted : SubmittedPhrasesViewState()
    data class Loaded(val phrases: List<Phrase>) : SubmittedPhrasesViewState()
}
