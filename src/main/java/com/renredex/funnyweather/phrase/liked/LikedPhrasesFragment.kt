/*
 * Shows the user's liked phrases by observing the view model's state and switching the spinner,
 * list and snackbars to match. Views are looked up in onCreateView before observation begins in
 * onViewCreated, so the lateinit fields are set before any state arrives. Unlike clicks in the
 * list go straight to the view model, which answers with a new state.
 */
package com.renredex.funnyweather.phrase.liked

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.renredex.funnyweather.R
import com.renredex.funnyweather.submit.PhraseListView
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel

class LikedPhrasesFragment : Fragment() {

    private lateinit var phraseListView: PhraseListView
    private lateinit var progressSpinner: ProgressBar
    /**
     * Resolved lazily through Koin on first access.
     */
    private val viewModel: LikedPhrasesViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_liked_phrases, container, false)
        // hideStatus and the empty-list message are set once, and an unlike click passes the
        // phrase to the view model.
        phraseListView = view.findViewById<PhraseListView>(R.id.phraseListView).apply {
            emptyMessage = R.string.empty_liked_phrase_list_text
            onUnlikeButtonClick = { phrase -> viewModel.unlikePhrase(phrase) }
            hideStatus = true
        }
        progressSpinner = view.findViewById(R.id.progressSpinner)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // viewLifecycleOwner stops updates once the view is destroyed, so the spinner and list are
        // never touched after that.
        viewModel.viewState.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                LikedPhrasesViewState.Error -> showError()
                LikedPhrasesViewState.Loading -> showLoading()
                is LikedPhrasesViewState.Loaded -> showLoaded(viewState)
            }
        }
    }

    private fun showLoading() {
        // The current list stays visible beneath the spinner.
        progressSpinner.visibility = View.VISIBLE
    }

    private fun showLoaded(viewState: LikedPhrasesViewState.Loaded) {
        // UnlikedPhrase is a kind of Loaded, so it reaches this method through the Loaded branch
        // and also refreshes the list.
        if (viewState is LikedPhrasesViewState.UnlikedPhrase) {
            showSnackbar(R.string.snackbar_unliked_phrase)
        }
        progressSpinner.visibility = View.GONE
        phraseListView.phrases = viewState.phrases
    }

    /**
     * Error hides the spinner and shows a snackbar, leaving the list unchanged.
     */
    private fun showError() {
        progressSpinner.visibility = View.GONE
        showSnackbar(R.string.error_text_generic)
    }

    private fun showSnackbar(@StringRes stringId: Int) {
        // requireView throws if the fragment has no view at that moment.
        Snackbar.make(requireView(), stringId, Snackbar.LENGTH_SHORT).show()
    }
}
