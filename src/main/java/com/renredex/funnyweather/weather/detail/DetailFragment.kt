/*
 * Shows the detail screen for one forecast period, either a day or an hour, picked by the
 * navigation arguments period and index. onCreateView inflates the layout, caches the views in
 * lateinit fields, and wires the grid adapter, the upgrade button and the toolbar. onViewCreated
 * observes the view model's state and sends each state to showLoading, showError, showDay or
 * showHour. onResume asks the view model for data every time the screen returns to the foreground.
 * showDay and showHour both run showSuccess for the shared fields first, then set their own items
 * and record the source that the upgrade button passes on.
 */
package com.renredex.funnyweather.weather.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.IapFragmentDestination
import com.renredex.funnyweather.iap.IapFragmentSource
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.util.safeNavigate
import com.renredex.funnyweather.util.setThrottleOnClickListener
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel

class DetailFragment : Fragment() {

    private val viewModel: DetailViewModel by viewModel()
    private val args: DetailFragmentArgs by navArgs()
    private val detailItemAdapter = DetailItemAdapter()

    private lateinit var layout: ConstraintLayout
    private lateinit var toolbar: Toolbar
    private lateinit var spinner: ProgressBar
    private lateinit var sunriseHeaderTextView: TextView
    private lateinit var tempHighDetailItem: DetailItemView
    private lateinit var tempLowDetailItem: DetailItemView
    private lateinit var sunriseDetailItem: DetailItemView
    private lateinit var sunsetDetailItem: DetailItemView
    private lateinit var conditionImageView: ImageView
    private lateinit var descriptionDetailItem: DetailItemView
    private lateinit var upgradeTextView: TextView
    private lateinit var upgradeButton: Button
    private lateinit var precipitationDetailItem: DetailItemView
    /**
     * Stays Day until a Day or Hour state arrives; the upgrade click reads it when tapped, so it
     * carries the kind of the last state shown.
     */
    private var source: IapFragmentSource = IapFragmentSource.Day

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_detail, container, false)
        layout = view.findViewById(R.id.layout)
        toolbar = view.findViewById(R.id.toolbar)
        spinner = view.findViewById(R.id.progressBar)
        val dayItemWeatherRecyclerView = view.findViewById<RecyclerView>(R.id.dayItemWeatherRecyclerView)
        dayItemWeatherRecyclerView.run {
            adapter = detailItemAdapter
            // Lays the detail items out in a grid of two columns.
            layoutManager = GridLayoutManager(requireContext(), 2)
        }
        conditionImageView = view.findViewById(R.id.conditionImageView)
        descriptionDetailItem = view.findViewById(R.id.descriptionDetailItem)
        tempHighDetailItem = view.findViewById(R.id.temperatureHighDetailItem)
        tempLowDetailItem = view.findViewById(R.id.temperatureLowDetailItem)
        precipitationDetailItem = view.findViewById(R.id.precipitationDetailItem)
        sunriseDetailItem = view.findViewById(R.id.sunriseDetailItem)
        sunsetDetailItem = view.findViewById(R.id.sunsetDetailItem)
        sunriseHeaderTextView = view.findViewById(R.id.sunriseHeaderTextView)
        upgradeButton = view.findViewById(R.id.upgradeButton)
        // Opens the purchase screen with POP_UP and the current source value, read at click time
        // rather than when the listener is set.
        upgradeButton.setThrottleOnClickListener {
            findNavController().safeNavigate(DetailFragmentDirections.actionDetailFragmentToIapFragment(
                IapFragmentDestination.POP_UP, source))
        }
        upgradeTextView = view.findViewById(R.id.upgradeTextView)
        toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }
        // The cast fails with a ClassCastException unless the host activity is an
        // AppCompatActivity; after setSupportActionBar the supportActionBar is the toolbar, so the
        // !! calls below do not see null.
        with((activity as AppCompatActivity)) {
            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner ties the observer to the view, so it stops when the
        // view is destroyed even if the fragment remains; the when covers the four state kinds
        // with no else branch.
        viewModel.viewState.observe(viewLifecycleOwner, { viewState ->
            when (viewState) {
                is DayWeatherViewState.Error -> {
                    showError()
                }
                is DayWeatherViewState.Loading -> {
                    showLoading()
                }
                is DayWeatherViewState.Day -> {
                    showDay(viewState)
                }
                is DayWeatherViewState.Hour -> {
                    showHour(viewState)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on creation, so coming back from the purchase screen asks
        // again and a new state can hide the upgrade views.
        viewModel.getUpdate(args.period, args.index)
    }

    /**
     * Day and Hour both pass through here, so it sets only what they share; the caller then sets
     * its own items afterwards.
     */
    private fun showSuccess(viewState: DayWeatherViewState.Success) {
        toolbar.title = viewState.title
        spinner.visibility = View.GONE
        // Both upgrade views show only while iapPurchased is false, and the adapter is locked
        // under the same condition further down.
        upgradeTextView.visibility = if (!viewState.iapPurchased) View.VISIBLE else View.GONE
        upgradeButton.visibility = if (!viewState.iapPurchased) View.VISIBLE else View.GONE
        layout.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                if (viewState.nightMode) R.color.color_details_background_night
                else R.color.color_details_background_day))
        toolbar.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                if (viewState.nightMode)
                    R.color.color_details_background_card_night
                else R.color.color_details_background_card_day))
        // The title and up arrow take the details text colour, so they read on either toolbar colour.
        val toolbarTextColor = ContextCompat.getColor(requireContext(),
            if (viewState.nightMode) R.color.color_details_text_night else R.color.color_details_text_day)
        toolbar.setTitleTextColor(toolbarTextColor)
        // mutate() gives this toolbar its own drawable state, so the tint does not spread to other
        // drawables that share the same icon resource.
        toolbar.navigationIcon?.mutate()?.setTint(toolbarTextColor)
        // INVISIBLE rather than GONE keeps the item's slot in the layout when a period has no
        // precipitation.
        precipitationDetailItem.visibility =
            if (viewState.precipitation != null) View.VISIBLE else View.INVISIBLE
        precipitationDetailItem.setNightMode(viewState.nightMode)
        viewState.precipitation?.let {
            precipitationDetailItem.setIcon(it.icon)
            precipitationDetailItem.setValue(Formatter.percent.format(it.percentage))
        }
        detailItemAdapter.nightMode = viewState.nightMode
        conditionImageView.visibility = View.VISIBLE
        conditionImageView.setImageResource(viewState.icon)
        descriptionDetailItem.visibility = View.VISIBLE
        descriptionDetailItem.setValue(viewState.description)
        descriptionDetailItem.setNightMode(viewState.nightMode)
        // Set before submitList, so the new list is bound with the current lock and night mode.
        detailItemAdapter.locked = !viewState.iapPurchased
        detailItemAdapter.submitList(viewState.detailItems)
    }

    /**
     * The same item views serve both states, so every name, icon and visibility that showHour
     * changes is set again here; after an Hour state the high item gets its high title back.
     */
    private fun showDay(viewState: DayWeatherViewState.Day) {
        showSuccess(viewState)
        source = IapFragmentSource.Day
        tempHighDetailItem.visibility = View.VISIBLE
        tempHighDetailItem.setName(getString(R.string.daily_item_title_high))
        tempHighDetailItem.setValue(viewState.temperatureHigh)
        tempHighDetailItem.setNightMode(viewState.nightMode)
        tempLowDetailItem.visibility = View.VISIBLE
        tempLowDetailItem.setName(getString(R.string.daily_item_title_low))
        tempLowDetailItem.setValue(viewState.temperatureLow)
        tempLowDetailItem.setNightMode(viewState.nightMode)
        sunriseHeaderTextView.visibility = View.VISIBLE
        sunriseDetailItem.visibility = View.VISIBLE
        sunriseDetailItem.setIcon(R.drawable.ic_clear_day)
        sunriseDetailItem.setName(getString(R.string.daily_item_title_sunrise))
        sunriseDetailItem.setValue(viewState.sunrise)
        sunriseDetailItem.setNightMode(viewState.nightMode)
        sunsetDetailItem.visibility = View.VISIBLE
        sunsetDetailItem.setIcon(R.drawable.ic_clear_night)
        sunsetDetailItem.setName(getString(R.string.daily_item_title_sunset))
        sunsetDetailItem.setValue(viewState.sunset)
        sunsetDetailItem.setNightMode(viewState.nightMode)
    }

    /**
     * Reuses the high item as the single temperature value with its own title, and hides the low
     * item and the sunrise section with GONE, so those rows take no space.
     */
    private fun showHour(viewState: DayWeatherViewState.Hour) {
        showSuccess(viewState)
        source = IapFragmentSource.Hour
        sunriseHeaderTextView.visibility = View.GONE
        sunriseDetailItem.visibility = View.GONE
        sunsetDetailItem.visibility = View.GONE
        tempHighDetailItem.visibility = View.VISIBLE
        tempHighDetailItem.setName(getString(R.string.daily_item_title_temp))
        tempHighDetailItem.setValue(viewState.temperature)
        tempHighDetailItem.setNightMode(viewState.nightMode)
        tempLowDetailItem.visibility = View.GONE
    }

    /**
     * Only the spinner is reset; the other views keep their visibility, so after a Loading state
     * they stay invisible behind the snackbar.
     */
    private fun showError() {
        spinner.visibility = View.GONE
        Snackbar
            .make(
                requireView(),
                R.string.error_text_generic,
                Snackbar.LENGTH_SHORT)
            .show()
    }

    /**
     * INVISIBLE keeps each view's space, so the layout does not jump when data arrives; the
     * precipitation item and sunrise header are left as they were, and the later success path sets
     * visibility again.
     */
    private fun showLoading() {
        spinner.visibility = View.VISIBLE
        conditionImageView.visibility = View.INVISIBLE
        tempHighDetailItem.visibility = View.INVISIBLE
        tempLowDetailItem.visibility = View.INVISIBLE
        sunriseDetailItem.visibility = View.INVISIBLE
        sunsetDetailItem.visibility = View.INVISIBLE
        descriptionDetailItem.visibility = View.INVISIBLE
        upgradeButton.visibility = View.INVISIBLE
        upgradeTextView.visibility = View.INVISIBLE
    }
}
