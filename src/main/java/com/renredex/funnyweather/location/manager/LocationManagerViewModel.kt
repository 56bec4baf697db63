/*
 * Backs the location manager screen with two LiveData streams: viewState carries the saved
 * locations marked as selected or not, and viewEffect carries one-off events such as navigation.
 * Each action runs on viewModelScope and writes the repository before posting a result. The screen
 * should call clearViewEffect after handling an effect.
 */
package com.renredex.funnyweather.location.manager

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.widget.configure.SelectableLocation
import kotlinx.coroutines.launch

class LocationManagerViewModel(private val locationRepository: LocationRepository) :
    ViewModel() {
    /**
     * Holds the current list state; it stays unset until loadLocations finishes.
     */
    val viewState = MutableLiveData<LocationManagerViewState>()
    val viewEffect = MutableLiveData<LocationManagerViewEffect>()

    fun loadLocations() {
        viewModelScope.launch {
            val selectedLocation = locationRepository.getSelectedLocation()
            val savedLocations = locationRepository.getAll()

            // A location is flagged when it equals the repository's selected one, so with no
            // selection every entry is unflagged.
            val locations = savedLocations.map {
                SelectableLocation(it, it == selectedLocation)
            }

            viewState.value = LocationManagerViewState.Success(
                locations = locations
            )
        }
    }

    fun selectLocation(location: Location) {
        viewModelScope.launch {
            locationRepository.setSelectedLocation(location)
            viewEffect.value = LocationManagerViewEffect.NavigateToWeather
        }
    }

    /**
     * Saving always selects the new location, so the screen ends with NavigateToWeather after the
     * save completes.
     */
    fun saveLocation(location: Location) {
        viewModelScope.launch {
            locationRepository.save(location)
            selectLocation(location)
        }
    }

    fun deleteLocation(location: Location) {
        viewModelScope.launch {
            locationRepository.delete(location)

            // loadLocations launches its own coroutine, so the refreshed list is not awaited
            // before DeletedLocation is posted.
            loadLocations()
            viewEffect.value = LocationManagerViewEffect.DeletedLocation
        }
    }

    fun clearViewEffect() {
        // LiveData notifies observers on every set, even with an equal value, so this guard avoids
        // a redundant None emission.
        if (viewEffect.value != LocationManagerViewEffect.None) {
            viewEffect.value = LocationManagerViewEffect.None
        }
    }
}
