/*
 * Drives the widget configuration screen through two LiveData streams: viewState for lasting
 * screen content and viewEffect for one-off actions, which the observer resets with
 * clearViewEffect. loadState either asks for the purchase or lists the saved locations with the
 * first one preselected, and setLocation changes that choice. updateWidget fetches weather for the
 * chosen location, stores the result under the widget id and emits an effect to redraw the widget.
 */
package com.renredex.funnyweather.widget.configure

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureConverter
import com.renredex.funnyweather.weather.WeatherRepository
import com.renredex.funnyweather.widget.getFailedWidgetViewState
import com.renredex.funnyweather.widget.getWidgetViewState
import kotlinx.coroutines.launch
import java.util.Date

class ConfigureWeatherAppWidgetViewModel(
    private val locationRepository: LocationRepository,
    private val userPrefsRepository: UserPrefsRepository,
    private val weatherRepository: WeatherRepository,
    private val widgetDataDao: WidgetDataDao
) : ViewModel() {
    companion object {
        const val TAG = "ConfigureWeatherAppWidgetViewModel"
    }

    /**
     * Stays null until the coroutine in loadState sets it.
     */
    val viewState = MutableLiveData<ConfigureWeatherAppWidgetViewState>()
    val viewEffect = MutableLiveData<ConfigureWeatherAppWidgetViewEffect>()

    fun loadState() {
        viewModelScope.launch {
            val userPrefs = userPrefsRepository.get()

            // Without the purchase no locations are read, so setLocation cannot be used in this
            // state.
            if (!userPrefs.iapPurchased) {
                viewState.value = ConfigureWeatherAppWidgetViewState.ShowIap
                return@launch
            }

            val locations = locationRepository.getAll().map {
                SelectableLocation(
                    location = it
                )
            }

            // With no saved locations the selection is null, which updateWidget answers with a
            // snackbar instead of an update.
            viewState.value = ConfigureWeatherAppWidgetViewState.Success(
                locations,
                if (locations.isNotEmpty()) locations[0].location else null
            )
        }
    }

    fun updateWidget(context: Context, widgetId: Int, location: Location?) {
        viewModelScope.launch {
            if (location == null) {
                viewEffect.value =
                    ConfigureWeatherAppWidgetViewEffect.SelectLocationSnackbar
                return@launch
            }

            // A failed fetch is logged and turned into an empty list, so the widget is still
            // stored and redrawn, just with the failed view state.
            val widgetWeatherUpdates = try {
                weatherRepository.getWeatherForWidgets(listOf(location))
            } catch (e: Exception) {
                Analytics.log(TAG, "Failed to refresh weather", e)
                listOf()
            }

            val temperatureUnit = userPrefsRepository.get().temperatureUnit
            val convertedUpdates = widgetWeatherUpdates.map {
                TemperatureConverter.convertWidgetUpdateToTemperatureUnits(it, temperatureUnit)
            }
            // One location was requested, so only the first update counts; an empty list from the
            // catch above makes getOrElse(0) fall back to getFailedWidgetViewState().
            val state =
                convertedUpdates.map { getWidgetViewState(context, it) }.getOrElse(0) {
                    getFailedWidgetViewState()
                }

            // Stores the location, the current time in epoch milliseconds and the built state
            // under the widget id before the effect goes out.
            widgetDataDao.upsert(WidgetData(widgetId, location, Date().time, state))
            viewEffect.value = ConfigureWeatherAppWidgetViewEffect.UpdateWidget(
                widgetId,
                state
            )
        }
    }

    fun setLocation(location: Location) {
        // Precondition: viewState must hold Success; under ShowIap or before loading finishes, the
        // cast throws.
        val successState = viewState.value as ConfigureWeatherAppWidgetViewState.Success
        viewState.value = successState.copy(selectedLocation = location)
    }

    fun clearViewEffect() {
        // LiveData notifies observers on every set, so this check avoids sending None again.
        if (viewEffect.value != ConfigureWeatherAppWidgetViewEffect.None) {
            viewEffect.value = ConfigureWeatherAppWidgetViewEffect.None
        }
    }

}
