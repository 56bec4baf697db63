/*
 * Runs the main weather screen: a snapping list of weather cards filled from WeatherViewModel,
 * with swipe-to-refresh, ads, a rating prompt and spoken forecasts. The view model's viewState
 * LiveData drives the screen, and each Success sets the adapter state, status bar color,
 * background image, night mode and phrase id. The adapter's click listeners set the activity
 * background color and then navigate to other screens. A viewEffect LiveData carries share and
 * navigation effects, and clearViewEffect is called after each one. Weather loads on every resume,
 * and the swipe gesture forces a refresh.
 */
package com.renredex.funnyweather.weather

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renredex.ads.Ads
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.analytics.Event
import com.renredex.funnyweather.iap.IapFragmentSource
import com.renredex.funnyweather.util.safeNavigate
import com.renredex.funnyweather.weather.detail.DetailPeriod
import com.renredex.funnyweather.weather.detail.forecast.ForecastCardView
import com.renredex.ratingprompt.RatingPrompt
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class WeatherFragment : Fragment() {

    private val viewModel: WeatherViewModel by viewModel()
    private val ads: Ads by inject()
    private val ratingPrompt: RatingPrompt by inject()

    /**
     * Built when the fragment is constructed, but the listeners only call findNavController,
     * requireContext or requireView on a click, so they need an attached fragment with a live
     * view.
     */
    private val recyclerAdapter: WeatherAdapter =
        WeatherAdapter().apply {
            // Each listener that navigates first calls prepareColorForNavigate with the
            // destination's background color and then navigates through safeNavigate.
            submitButtonClickedListener = View.OnClickListener {
                prepareColorForNavigate(R.color.color_background_dark)
                findNavController().safeNavigate(
                    WeatherFragmentDirections.actionWeatherFragmentToSubmitPhraseFragment()
                )
            }
            settingsButtonClickedListener = View.OnClickListener {
                prepareColorForNavigate(R.color.color_background_dark)
                findNavController().safeNavigate(
                    WeatherFragmentDirections.actionWeatherFragmentToAboutFragment()
                )
            }
            configureWeatherServiceButtonClickedListener = View.OnClickListener {
                prepareColorForNavigate(R.color.color_background_dark)
                findNavController().safeNavigate(
                    WeatherFragmentDirections.actionWeatherFragmentToConfigureWeatherServiceFragment()
                )
            }
            shareButtonClickedListener = View.OnClickListener {
                viewModel.share(requireContext(), requireView())
            }
            upgradeButtonClickedListener = View.OnClickListener {
                Analytics.recordEvent(Event.IapScreenShown(IapFragmentSource.UpgradeButton))
                prepareColorForNavigate(R.color.color_background_dark)
                findNavController().safeNavigate(
                    WeatherFragmentDirections.actionWeatherFragmentToIapFragment(
                        source = IapFragmentSource.UpgradeButton
                    )
                )
            }
            locationManagerButtonClickedListener = View.OnClickListener {
                prepareColorForNavigate(R.color.color_background_dark)
                findNavController().safeNavigate(
                    WeatherFragmentDirections.actionWeatherFragmentToLocationManagerFragment()
                )
            }
            likeButtonClickedListener = View.OnClickListener {
                // likeButtonLiked is the adapter's own flag, so the new value is its opposite.
                // phraseId is the fragment field that showSuccess keeps.
                viewModel.toggleLikePhrase(!likeButtonLiked, phraseId)
            }
            // The background color comes from the last Success's detailsNightMode. Before any
            // Success, nightMode is false, so the day color is used.
            dailyWeatherItemClickedListener = (object :
                                                   ForecastCardView.ForecastItemClickedListener {
                override fun onForecastItemClicked(itemIndex: Int) {
                    prepareColorForNavigate(
                        if (nightMode) {
                            R.color.color_details_background_night
                        } else {
                            R.color.color_details_background_day
                        }
                    )
                    findNavController().safeNavigate(
                        WeatherFragmentDirections.actionWeatherFragmentToDetailFragment(itemIndex)
                    )
                }
            })
            // Same as the daily listener but passes DetailPeriod.Hour. The daily listener leaves
            // period at the action's default.
            hourlyWeatherItemClickedListener = (object :
                                                    ForecastCardView.ForecastItemClickedListener {
                override fun onForecastItemClicked(itemIndex: Int) {
                    prepareColorForNavigate(
                        if (nightMode) {
                            R.color.color_details_background_night
                        } else {
                            R.color.color_details_background_day
                        }
                    )
                    findNavController().safeNavigate(
                        WeatherFragmentDirections.actionWeatherFragmentToDetailFragment(
                            index = itemIndex,
                            period = DetailPeriod.Hour
                        )
                    )
                }
            })
        }

    /**
     * Copied from WeatherViewState.Success.detailsNightMode in showSuccess and read only by the
     * forecast item listeners.
     */
    private var nightMode: Boolean = false

    private lateinit var backgroundImageView: AppCompatImageView
    /**
     * Nullable, so every access goes through ?.run.
     */
    private var swipeToRefreshLayout: SwipeRefreshLayout? = null

    private lateinit var textToSpeech: TextToSpeech

    /**
     * Updated only when a Success carries a phrase with a non-null _id, so a Success without a
     * phrase keeps the previous id.
     */
    private var phraseId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so the property is set before any view exists. onViewCreated shuts it down
        // and replaces it.
        textToSpeech = TextToSpeech(requireContext()) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The default orientation is vertical, so cards scroll up and down.
        val layoutManager = LinearLayoutManager(context)
        val view = inflater.inflate(R.layout.fragment_weather, container, false)

        val weatherRecyclerView = view.findViewById<RecyclerView>(R.id.weatherRecyclerView).apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = recyclerAdapter
        }

        // Snaps scrolling so one card settles in place at a time, like a pager.
        PagerSnapHelper().attachToRecyclerView(weatherRecyclerView)
        backgroundImageView = view.findViewById(R.id.backgroundImageView)

        swipeToRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).apply {
            setOnRefreshListener {
                // The only caller that forces a refresh. The loading indicator is turned off by
                // showSuccess or showError, not here.
                viewModel.loadWeather(forceRefresh = true)
            }
        }

        val adViewContainer = view.findViewById<ViewGroup>(R.id.adViewContainer)
        // Runs in the view lifecycle's scope, so the banner load is cancelled if the view is
        // destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            ads.loadBanner(requireContext(), adViewContainer)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each new view gets a new engine, so the one before it is released first.
        textToSpeech.shutdown()
        textToSpeech = TextToSpeech(requireContext()) { }

        // A Share state and a Share effect both open the share chooser.
        viewModel.viewState.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is WeatherViewState.Loading -> showLoading()
                is WeatherViewState.Success -> showSuccess(viewState)
                is WeatherViewState.Error -> showError(viewState.message)
                is WeatherViewState.Share -> showShareChooser(viewState.uri)
            }
        }

        viewModel.viewEffect.observe(viewLifecycleOwner) { viewEffect ->
            when (viewEffect) {
                is WeatherViewEffect.Share -> showShareChooser(viewEffect.uri)
                is WeatherViewEffect.NavigateToLocationManager -> navigateToLocationManager()
                is WeatherViewEffect.None -> Unit
            }
            // Called after every effect, including None.
            viewModel.clearViewEffect()
        }
    }

    override fun onDestroy() {
        // Releases whichever engine onViewCreated created last.
        textToSpeech.shutdown()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the screens opened here. Only the swipe
        // gesture passes forceRefresh = true.
        viewModel.loadWeather()
    }

    private fun showLoading() {
        swipeToRefreshLayout?.run {
            isRefreshing = true
        }
    }

    private fun showSuccess(viewState: WeatherViewState.Success) {
        swipeToRefreshLayout?.run {
            isRefreshing = false
        }

        nightMode = viewState.detailsNightMode
        viewState.phrase?._id?.let { phraseId = it }

        recyclerAdapter.setViewState(viewState)
        // statusBarColor in the state is a color resource id, turned into a color int here.
        activity?.window?.statusBarColor =
            ContextCompat.getColor(requireContext(), viewState.statusBarColor)
        backgroundImageView.setImageResource(viewState.background)

        // Ads and the rating prompt are shown on every Success whose flags are set, so the view
        // model decides how often they appear.
        if (viewState.showInterstitial) {
            ads.showInterstitial(requireActivity())
        }

        if (viewState.showRatingPromptIfEligible) {
            ratingPrompt.show(requireActivity())
        }

        if (viewState.ttsEnabled) {
            // QUEUE_FLUSH drops any speech still queued from an earlier Success. The next two
            // calls append, so the order is temperature, then condition, then phrase.
            textToSpeech.speak(viewState.temperature, TextToSpeech.QUEUE_FLUSH, null, "1234")
            textToSpeech.speak(viewState.ttsCondition, TextToSpeech.QUEUE_ADD, null, "5678")
            // With no phrase, an empty string is still queued as the third utterance.
            val phraseText = viewState.phrase?.text ?: ""
            textToSpeech.speak(phraseText, TextToSpeech.QUEUE_ADD, null, "6969")
        }
    }

    /**
     * Unlike the adapter's location manager button, this path leaves the activity background color
     * as it is.
     */
    private fun navigateToLocationManager() {
        findNavController().safeNavigate(
            WeatherFragmentDirections.actionWeatherFragmentToLocationManagerFragment()
        )
    }

    /**
     * error is a string resource id, shown as a short Snackbar after the refresh indicator stops.
     */
    private fun showError(@StringRes error: Int) {
        swipeToRefreshLayout?.run {
            isRefreshing = false
        }
        Snackbar.make(requireView(), error, Snackbar.LENGTH_SHORT).show()
    }

    private fun showShareChooser(shareImageUri: Uri) {
        // Shares the image as a JPEG stream with a text message. The read-URI flag lets the app
        // the user picks read the content URI.
        val shareIntent = ShareCompat.IntentBuilder.from(requireActivity())
            .addStream(shareImageUri)
            .setType("image/jpeg")
            .setText(getString(R.string.share_message_text))
            .setChooserTitle(getString(R.string.share_dialog_title))
            .createChooserIntent()
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(shareIntent)
    }

    /**
     * Casts the host to MainActivity, so hosting this fragment in any other activity throws
     * ClassCastException.
     */
    private fun prepareColorForNavigate(@ColorRes color: Int) {
        (requireActivity() as MainActivity).setBackgroundColor(color)
    }
}
