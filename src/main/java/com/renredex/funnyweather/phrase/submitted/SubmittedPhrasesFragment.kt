/*
 * Lets the user pick a weather condition, type a phrase and submit it, and lists the phrases they
 * have submitted with an unlike action. Views are bound in onCreateView, then onViewCreated
 * observes the view model's state and sends each state to a show method that sets the progress
 * bar, error text or list. A successful submit shows a snackbar and pops the back stack. The
 * adapter is built in onCreate, which runs before onCreateView assigns it to the spinner.
 */
package com.renredex.funnyweather.phrase.submitted

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renredex.funnyweather.R
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.submit.PhraseLengthLimiter
import com.renredex.funnyweather.submit.PhraseListView
import com.renredex.funnyweather.submit.WeatherConditionSpinnerAdapter
import com.renredex.funnyweather.util.setThrottleOnClickListener
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Fragment for submitting phrases and listing the user's submitted phrases
 */
class SubmittedPhrasesFragment : Fragment() {

    private val viewModel: SubmittedPhrasesViewModel by viewModel()
    private var spinnerAdapter: WeatherConditionSpinnerAdapter? = null
    private lateinit var submitPhraseButton: Button
    private lateinit var weatherConditionSpinner: Spinner
    private lateinit var phraseLengthLimiter: PhraseLengthLimiter
    private lateinit var phraseEditText: EditText
    private lateinit var errorTextView: TextView
    private lateinit var phraseListView: PhraseListView
    private lateinit var progressSpinner: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter's contents are replaced by every WeatherCondition value, so the spinner
        // offers each condition once.
        spinnerAdapter = WeatherConditionSpinnerAdapter(requireContext()).apply {
            clear()
            addAll(WeatherCondition.values().toList())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_submitted_phrases, container, false)

        submitPhraseButton = view.findViewById(R.id.submitPhraseButton)
        weatherConditionSpinner = view.findViewById(R.id.weatherConditionSpinner)
        phraseEditText = view.findViewById(R.id.phraseEditText)
        errorTextView = view.findViewById(R.id.errorTextView)
        phraseLengthLimiter = view.findViewById(R.id.phraseLengthLimiter)
        phraseListView = view.findViewById<PhraseListView>(R.id.phraseListView).apply {
            emptyMessage = R.string.empty_submitted_phrase_list_text
            // The clicked phrase goes to toggleLikePhrase; the list state that follows comes back
            // through viewState.
            onUnlikeButtonClick = { viewModel.toggleLikePhrase(it) }
        }
        progressSpinner = view.findViewById(R.id.progressSpinner)

        weatherConditionSpinner.adapter = spinnerAdapter
        // The phrase input is capped at 200 characters through the limiter, which is then attached
        // to phraseEditText.
        phraseLengthLimiter.setLengthLimit(200)
        phraseLengthLimiter.setEditText(phraseEditText)

        // The cast holds because the adapter holds only WeatherCondition values. Blank text is
        // passed on unchanged, so an empty phrase can only be rejected by the view model, which
        // reports it through an Error state.
        submitPhraseButton.setThrottleOnClickListener {
            val weatherCondition = weatherConditionSpinner.selectedItem as WeatherCondition
            val phraseText = phraseEditText.text.toString()
            viewModel.submitPhrase(phraseText, weatherCondition)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // The status bar colour is set again on every resume.
        activity?.window?.statusBarColor = ContextCompat.getColor(
            requireContext(),
            R.color.color_background_dark
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // lateinit views are only touched while they are bound.
        viewModel.viewState.observe(viewLifecycleOwner) {
            when (it) {
                SubmittedPhrasesViewState.Loading -> showLoading()
                is SubmittedPhrasesViewState.Error -> showError(it)
                SubmittedPhrasesViewState.PhraseSubmitted -> showPhraseSubmitted()
                is SubmittedPhrasesViewState.Loaded -> showLoaded(it)
            }
        }
    }

    /**
     * Only the spinner changes here; the list and the error text keep what they showed before.
     */
    private fun showLoading() {
        progressSpinner.visibility = View.VISIBLE
    }

    private fun showLoaded(viewState: SubmittedPhrasesViewState.Loaded) {
        progressSpinner.visibility = View.GONE
        phraseListView.phrases = viewState.phrases
    }

    private fun showError(viewState: SubmittedPhrasesViewState.Error) {
        progressSpinner.visibility = View.GONE
        // emptyPhrase is compared to true, so both null and false fall back to the generic
        // message.
        val errorText = if (viewState.emptyPhrase == true) {
            getString(R.string.error_text_empty_phrase)
        } else {
            getString(R.string.error_text_generic)
        }

        errorTextView.visibility = View.VISIBLE
        errorTextView.text = errorText
    }

    private fun showPhraseSubmitted() {
        progressSpinner.visibility = View.GONE
        // INVISIBLE, unlike GONE, keeps the error text's space in the layout.
        errorTextView.visibility = View.INVISIBLE
        Snackbar.make(
            requireView(),
            R.string.submit_phrase_success_text,
            Snackbar.LENGTH_SHORT
        ).show()
        // Leaves this screen right after the snackbar is shown on requireView().
        dismiss()
    }

    private fun dismiss() {
        findNavController().popBackStack()
    }

}
