/*
 * A fragment that shows the daily forecast list held by DailyWeatherViewModel. onCreateView
 * inflates the layout and wires the RecyclerView to a single adapter. It also installs the toolbar
 * as the activity's support action bar, with an up button that navigates up. onViewCreated then
 * observes viewState with the view's lifecycle. Success hides the spinner and submits the list,
 * Loading shows the spinner, and Error hides the spinner and shows a short Snackbar.
 */
package com.renredex.funnyweather.weather.detail.daily

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renredex.funnyweather.R
import com.google.android.material.snackbar.Snackbar

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * This fragment is responsible for displaying daily weather forecasts.
 *
 * All of the forecasts that are currently displayed come from the view model.
 */
class DailyWeatherFragment : Fragment() {
    private var spinner: ProgressBar? = null
    private var toolbar: Toolbar? = null

    private val viewModel: DailyWeatherViewModel by viewModel()

    /**
     * The adapter belongs to the fragment instance and outlives view recreation; each new
     * RecyclerView from onCreateView is attached to this same adapter.
     */
    private val dailyWeatherAdapter = DailyWeatherAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // inflate view, get references
        val view = inflater.inflate(R.layout.fragment_daily_weather, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        spinner = view.findViewById(R.id.progressBar3)

        // setup recycler view adapter
        val dailyWeatherRecyclerView = view.findViewById<RecyclerView>(R.id.dailyWeatherRecyclerView)
        dailyWeatherRecyclerView.adapter = dailyWeatherAdapter
        dailyWeatherRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        // setup "up" button
        toolbar!!.setNavigationOnClickListener { findNavController().navigateUp() }
        // The host must be an AppCompatActivity: any other activity makes the cast throw, and a
        // null activity makes the !! throw.
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity!!.setSupportActionBar(toolbar!!)
        val actionBar = appCompatActivity.supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed.
        // A state that matches none of the three branches is ignored.
        viewModel.viewState.observe(viewLifecycleOwner,
            { viewState: DailyWeatherViewState ->
                if (viewState is DailyWeatherViewState.Success) showSuccess(viewState)
                else if (viewState == DailyWeatherViewState.Loading) showLoading()
                else if (viewState == DailyWeatherViewState.Error) showError()
            }
        )
    }

    private fun showSuccess(viewState: DailyWeatherViewState.Success) {
        spinner?.visibility = View.GONE
        dailyWeatherAdapter.submitList(viewState.daily)
    }

    private fun showError() {
        spinner?.visibility = View.GONE
        // requireView throws when there is no view; here it is reached only from the observer,
        // which runs while the view exists.
        Snackbar.make(requireView(), R.string.error_text_generic, Snackbar.LENGTH_SHORT).show()
    }

    private fun showLoading() {
        spinner?.visibility = View.VISIBLE
    }
}
