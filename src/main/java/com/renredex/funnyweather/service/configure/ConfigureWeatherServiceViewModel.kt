/*
 * Drives the weather service configuration screen through two LiveData streams: viewState holds
 * the screen contents and viewEffect carries one-shot events. loadState must run first, because
 * selectLocation and setServiceEnabled cast the current state to Success and copy it with one
 * field changed. saveWeatherServiceState persists the chosen location and switch through the DAO
 * and then signals the screen to toggle the service.
 */
package com.renredex.funnyweather.service.configure

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.service.WeatherServiceState
import com.renredex.funnyweather.service.WeatherServiceStateDao
import com.renredex.funnyweather.widget.configure.SelectableLocation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigureWeatherServiceViewModel(
    private val userPrefsRepository: UserPrefsRepository,
    private val weatherServiceStateDao: WeatherServiceStateDao,
    private val locationRepository: LocationRepository
) : ViewModel() {

    val viewState: MutableLiveData<ConfigureWeatherServiceViewState> = MutableLiveData()

    val viewEffect: MutableLiveData<ConfigureWeatherServiceViewEffect> = MutableLiveData()

    fun loadState() {
        viewModelScope.launch {
            val userPrefs = userPrefsRepository.get()
            // Without the purchase flag the screen gets only IapRequired, and neither locations
            // nor saved state are read.
            if (!userPrefs.iapPurchased) {
                viewState.value = ConfigureWeatherServiceViewState.IapRequired
            } else {
                val locations = locationRepository
                    .getAll()
                    .map { SelectableLocation(it, false) }
                val savedState = weatherServiceStateDao.get()
                // A saved location wins; with no saved state the first repository location is
                // preselected and the service starts disabled.
                val location = savedState?.location ?: locations[0].location
                val enabled = savedState?.enabled ?: false

                viewState.value = ConfigureWeatherServiceViewState.Success(locations, location, enabled)
            }
        }
    }

    fun saveWeatherServiceState(location: Location?, enabled: Boolean) {
        viewModelScope.launch {
            // A null location means none was picked, so nothing is saved and the screen is asked
            // to show the snackbar.
            if (location == null) {
                withContext(Dispatchers.Main) {
                    viewEffect.value = ConfigureWeatherServiceViewEffect.SelectLocationSnackbar
                }
            } else {
                // The DAO write completes on the IO dispatcher before ToggleService is emitted; if
                // it throws, no effect is sent.
                withContext(Dispatchers.IO) {
                    weatherServiceStateDao.set(WeatherServiceState(enabled = enabled, location = location))
                }
                withContext(Dispatchers.Main) {
                    viewEffect.value = ConfigureWeatherServiceViewEffect.ToggleService(
                        WeatherServiceState(enabled, location)
                    )
                }
            }
        }
    }

    fun selectLocation(location: Location) {
        // Precondition: loadState has already set Success; with any other or no value this cast
        // throws.
        val currentState = viewState.value as ConfigureWeatherServiceViewState.Success
        viewState.value = currentState.copy(selectedLocation = location)
    }

    fun setServiceEnabled(serviceEnabled: Boolean) {
        val currentState = viewState.value as ConfigureWeatherServiceViewState.Success
        viewState.value = currentState.copy(serviceEnabled = serviceEnabled)
    }

    fun clearViewEffect() {
        // Skips the assignment when already None so observers are not notified again; a never-set
        // null value still becomes None.
        if (viewEffect.value != ConfigureWeatherServiceViewEffect.None) {
            viewEffect.value = ConfigureWeatherServiceViewEffect.None
        }
    }
}
