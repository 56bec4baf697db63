/*
 * Settings screen that binds preference controls, opens external pages in another app, and saves
 * edits through the view model. The controls are lateinit fields assigned while the layout is
 * inflated, so the observers and callbacks that run later can rely on them. When the fragment
 * starts, it asks the view model to load state, and each Success state refills the controls. Each
 * view effect is acted on and then cleared. Ad personalization consent flows both ways: it is
 * collected into the checkbox while the view lives, and pressing save writes the checkbox back
 * before the view model saves.
 */
package com.renredex.funnyweather.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.renredex.ads.Ads
import com.renredex.ads.AdPersonalizationConsentResponse
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.IapFragmentSource
import com.renredex.funnyweather.temperature.TemperatureUnit
import com.renredex.funnyweather.util.safeNavigate
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial

import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class AboutFragment : Fragment() {

    private val viewModel: AboutViewModel by viewModel()
    private lateinit var useCelsiusSwitch: SwitchMaterial
    private lateinit var coldTemperatureThresholdEditText: EditText
    private lateinit var hotTemperatureThresholdEditText: EditText
    /**
     * Unlike the other controls this one is internal, so other code in the same module can reach
     * it.
     */
    internal lateinit var personalizedAdsCheckBox: CheckBox
    private lateinit var filterProfanitySwitch: SwitchMaterial
    private lateinit var demoModeSwitch: SwitchMaterial
    private lateinit var textToSpeechSwitch: TextToSpeechSwitch

    private val ads: Ads by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_about, container, false).apply {
            findViewById<Button>(R.id.darkSkyButton)
                    .setOnClickListener {
                        navigateTo("https://darksky.net")
                    }

            findViewById<Button>(R.id.privacyPolicyButton)
                    .setOnClickListener {
                        navigateTo("https://maker.example/privacy/policy.txt")
                    }

            findViewById<Button>(R.id.ccByButton)
                    .setOnClickListener {
                        navigateTo("https://creativecommons.org/licenses/by/4.0/")
                    }

            findViewById<TextView>(R.id.envTextView).text = getString(R.string.env_text, "https://api.service.example")

            useCelsiusSwitch = findViewById(R.id.useCelsiusSwitch)
            coldTemperatureThresholdEditText = findViewById(R.id.coldTemperatureThresholdEditText)
            hotTemperatureThresholdEditText = findViewById(R.id.hotTemperatureThresholdEditText)
            personalizedAdsCheckBox = findViewById(R.id.personalizedAdsCheckbox)
            filterProfanitySwitch = findViewById(R.id.filterProfanitySwitch)
            demoModeSwitch = findViewById(R.id.demoModeSwitch)

            textToSpeechSwitch = findViewById(R.id.textToSpeechSwitch)
            // The upgrade action on the text-to-speech control opens the purchase screen and
            // passes About as the source.
            textToSpeechSwitch.upgradeClickedListener = View.OnClickListener {
                findNavController().safeNavigate(
                    AboutFragmentDirections.actionAboutFragmentToIapFragment(
                        source = IapFragmentSource.About
                    )
                )
            }

            findViewById<TextView>(R.id.envTextView).text = getString(R.string.env_text, "https://api.service.example")

            // Consent is updated before the view model save runs. Both thresholds are passed as
            // raw text and are not parsed here.
            findViewById<Button>(R.id.saveButton).setOnClickListener {
                ads.consentManager.updatePersonalization(requireContext(), personalizedAdsCheckBox.isChecked)
                viewModel.save(
                    getTemperatureUnitFromSwitchState(useCelsiusSwitch.isChecked),
                    filterProfanitySwitch.isChecked,
                    coldTemperatureThresholdEditText.text.toString(),
                    hotTemperatureThresholdEditText.text.toString(),
                    textToSpeechSwitch.switch.isChecked,
                    demoModeSwitch.isChecked
                )
            }

            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            toolbar.setNavigationOnClickListener {
                findNavController().navigateUp()
            }
            (activity as AppCompatActivity).run {
                setSupportActionBar(toolbar)
                supportActionBar!!.run {
                    setDisplayHomeAsUpEnabled(true)
                    setDisplayShowHomeEnabled(true)
                }
            }

            // Keep the checkbox in sync with the stored ad consent
            viewLifecycleOwner.lifecycleScope.launch {
                // The collection runs in the view lifecycle scope, so it stops when the view is
                // destroyed. Only PERSONALIZED checks the box, and any other response unchecks it.
                ads.consentManager.adConsent.collect {
                    personalizedAdsCheckBox.isChecked =
                        it.personalization == AdPersonalizationConsentResponse.PERSONALIZED
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.viewState.observe(viewLifecycleOwner) {
            // Only Success updates the screen, and any other state is ignored.
            when (it) {
                is AboutViewState.Success -> showSuccess(it)
            }
        }

        viewModel.viewEffect.observe(viewLifecycleOwner) {
            when (it) {
                AboutViewEffect.None -> {
                }
                AboutViewEffect.ShowSavedSnackbar -> showSavedSnackbar()
            }
            // Clearing follows every effect, including None, so the same effect is not handled
            // twice.
            viewModel.clearViewEffect()
        }
    }

    private fun showSavedSnackbar() {
        Snackbar.make(requireView(), getString(R.string.snackbar_text_prefs_saved), Snackbar.LENGTH_SHORT)
                .show()
    }

    override fun onStart() {
        super.onStart()
        // State is reloaded each time the fragment starts, such as on return from the purchase
        // screen, so the upgraded flag and stored values are current.
        viewModel.loadState()
    }

    override fun onResume() {
        super.onResume()
        activity?.window?.let {
            // The window belongs to the activity, so the status bar color is set again on every
            // resume.
            it.statusBarColor = ContextCompat.getColor(requireContext(), R.color.color_background_dark)
        }
    }

    private fun showSuccess(success: AboutViewState.Success) {
        useCelsiusSwitch.isChecked = success.useMetricTemperatures
        filterProfanitySwitch.isChecked = success.hideProfanity
        demoModeSwitch.isChecked = success.demoMode

        // The upgraded flag and the switch state both come from the same loaded state.
        textToSpeechSwitch.run {
            upgraded = success.iapPurchased
            switch.isChecked = success.textToSpeechEnabled
        }

        // Thresholds are shown through toString, so a stored 32 appears as "32".
        coldTemperatureThresholdEditText.setText(success.coldWeatherThreshold.toString())
        hotTemperatureThresholdEditText.setText(success.hotWeatherThreshold.toString())
    }

    private fun getTemperatureUnitFromSwitchState(switchOn: Boolean): TemperatureUnit {
        // This mirrors showSuccess: an on switch maps to CELSIUS and an off switch maps to
        // FAHRENHEIT.
        return if (switchOn) TemperatureUnit.CELSIUS else TemperatureUnit.FAHRENHEIT
    }

    private fun navigateTo(url: String) {
        // The page opens in whichever app handles ACTION_VIEW for the parsed URI, such as a
        // browser.
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        })
    }
}
