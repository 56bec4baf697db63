/*
 * Builds the app's Koin dependency graph and starts it when the process starts. Repositories,
 * services, billing, the paywall and the database are singletons, and the two DAOs come from the
 * one AppDatabase. Screens get their view models through viewModelOf, with each constructor
 * parameter resolved from the graph by type. The rating prompt is the one object built while Koin
 * starts rather than on first request.
 */
package com.renredex.funnyweather

import android.app.Application
import com.renredex.ads.Ads
import com.renredex.funnyweather.about.AboutViewModel
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.analytics.Event
import com.renredex.funnyweather.iap.IapViewModel
import com.renredex.funnyweather.iap.buildPaywallConfig
import com.renredex.funnyweather.iap.paywall.IapService
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.location.manager.LocationManagerViewModel
import com.renredex.funnyweather.onboarding.OnboardingStateRepository
import com.renredex.funnyweather.onboarding.OnboardingViewModel
import com.renredex.funnyweather.phrase.PhraseService
import com.renredex.funnyweather.phrase.liked.LikedPhrasesViewModel
import com.renredex.funnyweather.phrase.submitted.SubmittedPhrasesViewModel
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.service.configure.ConfigureWeatherServiceViewModel
import com.renredex.funnyweather.user.UserRepository
import com.renredex.funnyweather.weather.DemoWeatherRepository
import com.renredex.funnyweather.weather.WeatherRepository
import com.renredex.funnyweather.weather.WeatherViewModel
import com.renredex.funnyweather.weather.detail.DetailViewModel
import com.renredex.funnyweather.weather.detail.daily.DailyWeatherViewModel
import com.renredex.funnyweather.weather.provideWeatherService
import com.renredex.funnyweather.widget.configure.ConfigureWeatherAppWidgetViewModel
import com.renredex.funnyweather.widget.provideWidgetWeatherService
import com.renredex.iap.Iap
import com.renredex.paywall.PaywallService
import com.renredex.ratingprompt.RatingPrompt
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

class FunnyWeatherApplication : Application() {

    /**
     * singleOf takes a constructor reference and fills each parameter with get() by type. The
     * single blocks cover objects reached through static getters or factory functions. Each single
     * is built on its first request and reused after that.
     */
    private val appModule = module {
        singleOf(::Ads)
        singleOf(::UserRepository)
        singleOf(::UserPrefsRepository)
        singleOf(::LocationRepository)
        singleOf(::OnboardingStateRepository)
        singleOf(::DemoWeatherRepository)
        singleOf(::WeatherRepository)
        singleOf(::PhraseService)
        singleOf(::IapService)
        single { provideWeatherService(get()) }
        single { provideWidgetWeatherService() }
        // androidContext() resolves only because startKoin registers the application context
        // before any definition is built.
        single { Iap.getInstance(androidContext()) }
        single { PaywallService.getInstance(androidContext(), buildPaywallConfig()) }
        single { AppDatabase.getInstance(androidContext()) }
        // Both DAOs are read from the AppDatabase single, so they share one database and its
        // connection.
        single { get<AppDatabase>().weatherServiceStateDao }
        single { get<AppDatabase>().widgetDataDao }
        // createdAtStart builds this during startKoin, so this process start is counted even if no
        // screen ever injects RatingPrompt.
        single(createdAtStart = true) { createRatingPrompt() }
        viewModelOf(::WeatherViewModel)
        viewModelOf(::DetailViewModel)
        viewModelOf(::DailyWeatherViewModel)
        viewModelOf(::OnboardingViewModel)
        viewModelOf(::LocationManagerViewModel)
        viewModelOf(::LikedPhrasesViewModel)
        viewModelOf(::SubmittedPhrasesViewModel)
        viewModelOf(::AboutViewModel)
        viewModelOf(::IapViewModel)
        viewModelOf(::ConfigureWeatherServiceViewModel)
        viewModelOf(::ConfigureWeatherAppWidgetViewModel)
    }

    override fun onCreate() {
        super.onCreate()
        // This runs after super.onCreate and before any component can ask Koin for a dependency.
        // Koin allows one started context per process, and Application.onCreate runs once per
        // process.
        startKoin {
            androidContext(this@FunnyWeatherApplication)
            modules(appModule)
        }
    }

    /**
     * Counts this open; the weather screen shows the prompt once the count reaches the threshold.
     */
    private fun createRatingPrompt() = RatingPrompt().apply {
        // The dialog strings are read from resources here, so they use the locale in effect when
        // the process started. With a threshold of 5, the fourth counted open does not qualify and
        // the fifth does. Both listener methods only forward to Analytics.
        initialize(
            this@FunnyWeatherApplication,
            RatingPrompt.Configuration(
                RatingPrompt.ShowConfiguration(numOpensThreshold = 5),
                RatingPrompt.LegacyPromptConfiguration(
                    rateDialogTitle = getString(R.string.rating_prompt_rate_title),
                    rateDialogMessage = getString(R.string.rating_prompt_rate_message),
                    preDialogTitle = getString(R.string.rating_prompt_pre_title),
                    preDialogMessage = getString(R.string.rating_prompt_pre_message)
                )
            ),
            object : RatingPrompt.RatingPromptListener {
                override fun promptShown(legacy: Boolean) =
                    Analytics.recordEvent(Event.RatingPromptShown(legacy))

                override fun userRated() = Analytics.recordEvent(Event.RatingPromptUserRated)
            }
        )
    }
}
