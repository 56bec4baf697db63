/*
 * Shows the weather service setup screen and wires both the toolbar's navigation icon and the
 * sorry button to navigate back up. The toolbar becomes the host activity's support action bar
 * with an up arrow, and each resume recolours the status bar.
 */
package com.renredex.funnyweather.service.configure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renredex.funnyweather.R
import com.renredex.funnyweather.util.setThrottleOnClickListener

class ConfigureWeatherServiceFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_configure_weather_service, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        val buttonWereSorry = view.findViewById<View>(R.id.buttonWereSorry)
        buttonWereSorry.setThrottleOnClickListener {
            findNavController().navigateUp()
        }

        // Assumes the host is an AppCompatActivity; any other activity makes this cast throw.
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolbar)

        appCompatActivity.supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Returns without recolouring when the fragment has no activity.
        val window = activity?.window ?: return
        window.statusBarColor =
            ContextCompat.getColor(
                requireContext(),
                R.color.color_background_dark
            )
    }
}
