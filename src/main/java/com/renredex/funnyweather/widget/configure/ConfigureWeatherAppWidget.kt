/*
 * Lets the user choose a location for a home-screen weather widget, then reports the result to the
 * widget host. onCreate reads the widget id, sets a canceled result, and wires the location list
 * and create button to the view model. It then observes the view model's state and one-shot
 * effects. onStart and a successful purchase both ask the view model to reload.
 */
package com.renredex.funnyweather.widget.configure

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.analytics.Event
import com.renredex.funnyweather.iap.IapFragment
import com.renredex.funnyweather.iap.IapFragmentSource
import com.renredex.funnyweather.widget.util.WidgetViewStateUtils
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The configuration screen for the weather app widget.
 */
class ConfigureWeatherAppWidget : AppCompatActivity(), SelectableLocationAdapter.LocationSelectListener, IapFragment.IapFragmentListener  {

    private val viewModel: ConfigureWeatherAppWidgetViewModel by viewModel()

    private val selectableLocationAdapter = SelectableLocationAdapter().apply {
        locationSelectListener = this@ConfigureWeatherAppWidget
    }

    private lateinit var iapFragmentContainer: FragmentContainerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configure_weather_app_widget)

        // Falls back to INVALID_APPWIDGET_ID when the launching intent or its extras are missing.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // A canceled result is set before anything else, so any exit before the user confirms
        // reports RESULT_CANCELED to the widget host.
        setResult(RESULT_CANCELED, getAppWidgetIdIntent(appWidgetId))

        val recyclerView = findViewById<RecyclerView>(R.id.selectableLocationRecyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = selectableLocationAdapter

        findViewById<Button>(R.id.createWidgetButton).setOnClickListener {
            // Sends the adapter's current selection; the view model replies through viewEffect,
            // either with UpdateWidget or with SelectLocationSnackbar.
            viewModel.updateWidget(this, appWidgetId, selectableLocationAdapter.getSelectedLocation())
        }

        iapFragmentContainer = findViewById(R.id.iapFragmentContainer)
        // Stays hidden until the view model reports ShowIap; showSuccess later sets it to GONE.
        iapFragmentContainer.visibility = View.INVISIBLE

        (supportFragmentManager.findFragmentByTag("iap_fragment") as? IapFragment)?.listener = this

        // Only Success and ShowIap change the screen; any other state leaves it as it is.
        viewModel.viewState.observe(this, Observer {
            if (it is ConfigureWeatherAppWidgetViewState.Success) {
                showSuccess(it)
            } else if (it == ConfigureWeatherAppWidgetViewState.ShowIap) {
                showIap()
            }
        })

        viewModel.viewEffect.observe(this, Observer {
            when (it) {
                is ConfigureWeatherAppWidgetViewEffect.UpdateWidget -> updateWidget(it)
                ConfigureWeatherAppWidgetViewEffect.SelectLocationSnackbar -> showSelectLocationSnackbar()
                ConfigureWeatherAppWidgetViewEffect.None -> {}
            }

            // Clears the effect after handling it, so a value LiveData delivers again, for example
            // to a new observer after recreation, does not repeat the action.
            viewModel.clearViewEffect()
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only on creation, so the state is rebuilt each time the screen
        // returns to view.
        viewModel.loadState()
    }

    private fun showSuccess(state: ConfigureWeatherAppWidgetViewState.Success) {
        iapFragmentContainer.visibility = View.GONE
        selectableLocationAdapter.submitList(state.locations)
        // A null selection leaves the adapter's current selection untouched.
        state.selectedLocation?.let {
            selectableLocationAdapter.setSelectedLocation(it)
        }
    }

    private fun updateWidget(viewEffect: ConfigureWeatherAppWidgetViewEffect.UpdateWidget) {
        WidgetViewStateUtils.displayWidgetViewState(this, viewEffect.appWidgetId, viewEffect.widgetViewState)
        Analytics.recordEvent(Event.WidgetEnabled)
        // The widget view is displayed and the event recorded before the OK result and finish.
        finishWithResult(viewEffect.appWidgetId)
    }

    private fun showIap() {
        Analytics.recordEvent(Event.IapScreenShown(IapFragmentSource.Widget))
        iapFragmentContainer.visibility = View.VISIBLE
    }

    override fun onLocationSelected(location: SelectableLocation) {
        // Passes only the wrapped location on to the view model.
        viewModel.setLocation(location.location)
    }

    private fun showSelectLocationSnackbar() {
        Snackbar.make(findViewById(android.R.id.content), R.string.select_location_error_text, Snackbar.LENGTH_SHORT).show()
    }

    private fun finishWithResult(appWidgetId: Int) {
        setResult(RESULT_OK, getAppWidgetIdIntent(appWidgetId))
        finish()
    }

    override fun onPurchaseSuccess() {
        // Reloads state so the view model can decide again what to show after the purchase.
        viewModel.loadState()
    }

    override fun onDismiss() {
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        /**
         * Builds the result intent, which carries the widget id under EXTRA_APPWIDGET_ID.
         */
        private fun getAppWidgetIdIntent(appWidgetId: Int): Intent {
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

            return resultValue
        }
    }
}
