/*
 * Runs a place-name search, turns the Geocoder's addresses into Location values and hands the
 * tapped one back through the fragment result API. onCreateView wires the views. search shows the
 * spinner, calls findLocations in the view lifecycle scope and then shows either the matches or a
 * message. The results field and the adapter's strings are kept in the same order, so a tapped row
 * index picks the matching Location. readLocationSearchResults lets the receiver read that
 * Location from the result bundle.
 */
package com.renredex.funnyweather.onboarding.location

import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.util.setThrottleOnClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * A dialog that looks a place name up with the platform Geocoder and lists the matches. The picked
 * one is set as the fragment result "location_search_result" on the manager the dialog was shown
 * on, and the dialog closes.
 */
class LocationSearchFragment : DialogFragment() {

    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private lateinit var progressSpinner: ProgressBar
    private lateinit var messageTextView: TextView
    private lateinit var resultsAdapter: ArrayAdapter<String>
    /**
     * Parallel to resultsAdapter's rows: index i here is the Location shown as row i, which the
     * item click relies on.
     */
    private var results: List<Location> = emptyList()

    /** One platform Geocoder serves every search of the dialog. */
    internal val geocoder by lazy { Geocoder(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_location_search, container, false)
        searchEditText = view.findViewById(R.id.searchEditText)
        searchButton = view.findViewById(R.id.searchButton)
        progressSpinner = view.findViewById(R.id.progressSpinner)
        messageTextView = view.findViewById(R.id.messageTextView)
        resultsAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, mutableListOf())
        view.findViewById<ListView>(R.id.resultsListView).apply {
            adapter = resultsAdapter
            // position indexes results directly, so results must always be replaced together with
            // the adapter's contents, as showResults does.
            setOnItemClickListener { _, _, position, _ -> pick(results[position]) }
        }
        // The text is trimmed first, so input of only spaces counts as empty and starts nothing;
        // the throttled listener drops a repeat tap that comes within its interval.
        searchButton.setThrottleOnClickListener { search(searchEditText.text.toString().trim()) }
        return view
    }

    override fun onStart() {
        super.onStart()
        // A dialog wraps its content by default, which would leave the list very narrow.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun search(name: String) {
        if (name.isEmpty()) {
            return
        }
        // Clears the old matches first, so a row from the previous search cannot be picked while
        // the new one runs.
        showResults(emptyList())
        progressSpinner.visibility = View.VISIBLE
        messageTextView.visibility = View.GONE
        // Launched in the view's lifecycle scope, so the search is cancelled when the view is
        // destroyed and never touches views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            val found = try {
                findLocations(name)
            } catch (e: Exception) {
                // Any failure, including the IOException raised on the listener path, is logged
                // and turned into null, so the error text is shown instead of a crash.
                Analytics.log(TAG, "Location search failed", e)
                null
            }
            progressSpinner.visibility = View.GONE
            // null means the lookup failed or there is no Geocoder, which gives the error text; an
            // empty list means it ran and found nothing, which gives the no results text.
            if (found.isNullOrEmpty()) {
                messageTextView.setText(if (found == null) R.string.location_search_error_text else R.string.location_search_no_results_text)
                messageTextView.visibility = View.VISIBLE
            } else {
                showResults(found)
            }
        }
    }

    @Suppress("DEPRECATION")
    private suspend fun findLocations(name: String): List<Location>? {
        // Without a Geocoder backend the search reports a failure (null), not an empty result.
        if (!Geocoder.isPresent()) {
            return null
        }
        // From API 33 the platform answers through a listener; before, the blocking call runs on IO.
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Suspends until one of the listener's callbacks fires: onGeocode resumes with the
            // addresses, and onError makes this call throw an IOException, which search catches.
            suspendCancellableCoroutine { continuation ->
                geocoder.getFromLocationName(name, MAX_RESULTS, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = continuation.resume(addresses)
                    override fun onError(errorMessage: String?) =
                        continuation.resumeWithException(IOException(errorMessage))
                })
            }
        } else {
            // The older call may return null, which is read here as no matches.
            withContext(Dispatchers.IO) { geocoder.getFromLocationName(name, MAX_RESULTS).orEmpty() }
        }
        // Addresses lacking either coordinate are dropped; distinct then removes Locations equal
        // in name and both coordinates, e.g. two addresses that display as the same name at the
        // same point.
        return addresses
            .filter { it.hasLatitude() && it.hasLongitude() }
            .map { Location(displayName(it, name), it.latitude, it.longitude) }
            .distinct()
    }

    /**
     * The place's own name with its region and country, e.g. "Paris, Île-de-France, France".
     */
    private fun displayName(address: Address, query: String): String =
        listOfNotNull(address.locality ?: address.featureName, address.adminArea, address.countryName)
            .distinct()
            .joinToString(", ")
            .ifEmpty { address.getAddressLine(0) ?: query }

    /**
     * Replaces the backing list and the shown names together, so row positions stay aligned with
     * results.
     */
    private fun showResults(locations: List<Location>) {
        results = locations
        resultsAdapter.clear()
        resultsAdapter.addAll(locations.map { it.name })
    }

    private fun pick(location: Location) {
        // Puts the Location as a Parcelable under LOCATION_KEY, the key readLocationSearchResults
        // reads back.
        setFragmentResult(RESULT_KEY, bundleOf(LOCATION_KEY to location))
        dismiss()
    }

    companion object {
        private const val TAG = "LocationSearchFragment"
        private const val RESULT_KEY = "location_search_result"
        private const val LOCATION_KEY = "location"
        /**
         * The most matches asked of the Geocoder per search.
         */
        private const val MAX_RESULTS = 5

        /**
         * Gives null when the bundle holds no Location under LOCATION_KEY.
         */
        fun readLocationSearchResults(bundle: Bundle): Location? =
            BundleCompat.getParcelable(bundle, LOCATION_KEY, Location::class.java)
    }
}
