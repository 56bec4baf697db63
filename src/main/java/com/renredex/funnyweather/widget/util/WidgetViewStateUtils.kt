/*
 * Draws a home-screen widget in one of four modes by building RemoteViews from one layout whose
 * loading, configure, weather and refresh sections are siblings. Each method shows one section,
 * hides the other three, sets what a tap on the container does, and hands the views to
 * AppWidgetManager for one widget id. displayWidgetViewState also fills text, icons and background
 * from a WidgetViewState, and hands off to displayManualRefresh when there is no weather to show.
 */
package com.renredex.funnyweather.widget.util

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.renredex.funnyweather.R
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.widget.WidgetViewState
import java.util.Date

class WidgetViewStateUtils {
    companion object {
        fun displayLoading(context: Context, widgetId: Int) {
            // A fresh RemoteViews is built on each call and all four visibilities are set, since
            // the views passed to updateAppWidget stand for the widget's whole content.
            val views = RemoteViews(context.packageName, R.layout.weather_app_widget)
            views.setInt(R.id.loadingLayout, "setVisibility", View.VISIBLE)
            views.setInt(R.id.configureLayout, "setVisibility", View.GONE)
            views.setInt(R.id.weatherLayout, "setVisibility", View.GONE)
            views.setInt(R.id.refreshLayout, "setVisibility", View.GONE)

            // While loading, a tap opens MainActivity.
            views.setOnClickPendingIntent(R.id.container, PendingIntentUtils.getMainActivityPendingIntent(context))
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views)
        }

        fun displayConfigure(context: Context, widgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.weather_app_widget)
            views.setInt(R.id.loadingLayout, "setVisibility", View.GONE)
            views.setInt(R.id.configureLayout, "setVisibility", View.VISIBLE)
            views.setInt(R.id.weatherLayout, "setVisibility", View.GONE)
            views.setInt(R.id.refreshLayout, "setVisibility", View.GONE)

            // A tap opens the configure activity for this widget id.
            views.setOnClickPendingIntent(
                R.id.container,
                PendingIntentUtils.getConfigureActivityPendingIntent(context, widgetId)
            )
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views)
        }

        fun displayWidgetViewState(
            context: Context,
            widgetId: Int,
            viewState: WidgetViewState,
        ) {
            // A failed state with an empty condition has nothing to draw: success=false with
            // condition "" goes to the refresh prompt. A failed state that still holds a condition
            // draws that stored weather.
            if (!viewState.success && viewState.condition.isEmpty()) {
                displayManualRefresh(context, widgetId)
                return
            }

            val views = RemoteViews(context.packageName, R.layout.weather_app_widget)
            views.setInt(R.id.loadingLayout, "setVisibility", View.GONE)
            views.setInt(R.id.configureLayout, "setVisibility", View.GONE)
            views.setInt(R.id.weatherLayout, "setVisibility", View.VISIBLE)
            views.setInt(R.id.refreshLayout, "setVisibility", View.GONE)
            views.setTextViewText(R.id.temperatureTextView, viewState.temperature)
            views.setTextViewText(R.id.cityTextView, viewState.city)
            views.setTextViewText(R.id.phraseTextView, viewState.phrase)
            views.setTextViewText(
                R.id.lastRefreshTimeTextView,
                Formatter.timestamp.format(Date(viewState.lastRefreshMillis))
            )
            views.setImageViewResource(R.id.refreshButton, R.drawable.ic_refresh)
            views.setImageViewResource(R.id.locationIconImageView, R.drawable.ic_location)
            views.setImageViewResource(
                R.id.iconImageView,
                WeatherCondition.toResourceId(WeatherCondition.fromId(viewState.condition)!!)
            )
            // The background is looked up by name at run time under the drawable type.
            // getIdentifier returns 0 when no such name exists, and the id it finds is read as a
            // color.
            val backgroundResourceId = context.resources.getIdentifier(
                viewState.backgroundResourceName,
                "drawable",
                context.packageName
            )
            views.setInt(
                R.id.container,
                "setBackgroundColor",
                ContextCompat.getColor(context, backgroundResourceId)
            )

            // Both the refresh button and the whole container send the same force-refresh
            // broadcast for this widget.
            views.setOnClickPendingIntent(
                R.id.refreshButton,
                PendingIntentUtils.getWidgetUpdatePendingIntent(context, widgetId)
            )
            views.setOnClickPendingIntent(
                R.id.container,
                PendingIntentUtils.getWidgetUpdatePendingIntent(context, widgetId)
            )
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views)
        }

        fun displayManualRefresh(
            context: Context,
            widgetId: Int
        ) {
            val views = RemoteViews(context.packageName, R.layout.weather_app_widget)
            views.setInt(R.id.loadingLayout, "setVisibility", View.GONE)
            views.setInt(R.id.configureLayout, "setVisibility", View.GONE)
            views.setInt(R.id.weatherLayout, "setVisibility", View.GONE)
            // Only the refresh section is shown, and a tap anywhere asks for a forced refresh of
            // this widget.
            views.setInt(R.id.refreshLayout, "setVisibility", View.VISIBLE)

            views.setOnClickPendingIntent(
                R.id.container,
                PendingIntentUtils.getWidgetUpdatePendingIntent(context, widgetId)
            )
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views)
        }
    }
}
