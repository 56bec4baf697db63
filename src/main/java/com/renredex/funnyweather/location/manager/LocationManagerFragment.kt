/*
 * Shows the saved locations in a list and lets the user add one through a search dialog, delete
 * one, or pick one, then return to the previous screen. User actions from the adapter and the
 * dialog's fragment result go to the view model. The fragment observes two LiveData streams from
 * it: a view state that fills the list, and an effect stream for one-off actions. Locations are
 * reloaded on every start, and each effect is cleared after it is handled.
 */
package com.renredex.funnyweather.location.manager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.onboarding.location.LocationSearchFragment
import com.renredex.funnyweather.util.setThrottleOnClickListener
import com.renredex.funnyweather.widget.configure.SelectableLocation
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel

class LocationManagerFragment : Fragment(), LocationAdapter.LocationsChangeListener {

    private val viewModel: LocationManagerViewModel by viewModel()

    /**
     * Created with the fragment rather than with its view, so one adapter serves every view the
     * fragment inflates; the fragment registers itself for delete and click callbacks.
     */
    private val locationAdapter = LocationAdapter().also {
        it.locationsChangeListener = this
    }

    private lateinit var toolbar: Toolbar

    private lateinit var noLocationsTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_location_manager, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        // The toolbar's up arrow pops the back stack, the same action the NavigateToWeather effect
        // takes.
        toolbar.setNavigationOnClickListener { navigateToWeather() }
        (activity as AppCompatActivity).apply {
            this.setSupportActionBar(toolbar)
            // The non-null assertion relies on the toolbar having just been installed as the
            // support action bar.
            supportActionBar!!.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
        }

        noLocationsTextView = view.findViewById(R.id.noLocationsTextView)

        view.findViewById<RecyclerView>(R.id.locationRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext())
            adapter = locationAdapter
            addItemDecoration(
                DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        val addLocationButton: View = view.findViewById(R.id.addLocationButton)
        addLocationButton.setThrottleOnClickListener {
            // create the search location dialog
            LocationSearchFragment().also {
                it.show(parentFragmentManager, "LocationSearchFragment")
            }
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start, so the list refreshes whenever the screen becomes visible again;
        // the data arrives later through viewState.
        viewModel.loadLocations()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // LocationSearchFragment parses the bundle; a null result is logged and nothing is saved.
        setFragmentResultListener("location_search_result") { _, bundle ->
            LocationSearchFragment.readLocationSearchResults(bundle)?.let { location ->
                viewModel.saveLocation(location)
            } ?: Analytics.log(
                "LocationManagerFragment",
                "Location shouldn't be null",
                Exception("bad")
            )
        }

        // A Success state replaces the adapter's list and sets the visibility of the empty-list
        // text.
        viewModel.viewState.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is LocationManagerViewState.Success -> showLocations(viewState.locations)
            }
        }

        viewModel.viewEffect.observe(viewLifecycleOwner) { viewEffect ->
            when (viewEffect) {
                LocationManagerViewEffect.None -> Unit
                LocationManagerViewEffect.NavigateToWeather -> navigateToWeather()
                LocationManagerViewEffect.SavedLocation -> showSavedSnackbar()
                LocationManagerViewEffect.DeletedLocation -> showDeletedSnackbar()
            }
            // Clearing after every handled effect keeps one-off actions, such as snackbars, from
            // running again; None needs no action.
            viewModel.clearViewEffect()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so this colour is reapplied whenever the screen returns to the
        // front.
        activity?.window?.let { window ->
            val color = ContextCompat.getColor(requireContext(), R.color.color_background_dark)
            window.statusBarColor = color
        }
    }

    private fun showLocations(locations: List<SelectableLocation>) {
        locationAdapter.submitList(locations)
        // For example, 0 locations shows the empty-list text and 3 locations hide it.
        noLocationsTextView.visibility = if (locations.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun navigateToWeather() {
        findNavController().popBackStack()
    }

    private fun showSavedSnackbar() {
        // requireView is only reached from the effect observer, which is bound to the view
        // lifecycle, so a view exists here.
        Snackbar.make(
            requireView(),
            this.getString(R.string.snackbar_text_location_saved),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    private fun showDeletedSnackbar() {
        Snackbar.make(
            requireView(),
            this.getString(R.string.snackbar_text_location_deleted),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    /**
     * Adapter callbacks only forward to the view model, and the screen reacts through the state
     * and effect streams.
     */
    override fun onLocationDeleteClicked(location: Location) {
        viewModel.deleteLocation(location)
    }

    override fun onLocationClicked(location: Location) {
        viewModel.selectLocation(location)
    }
}
