package com.renredex.funnyweather.widget.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.widget.WeatherAppWidget
import com.renredex.funnyweather.widget.configure.ConfigureWeatherAppWidget

class PendingIntentUtils {
    companion object {
        /**
         * Builds the broadcast behind both the widget tap and the refresh button. The id goes in
         * the plural IDS extra as a one-element array.
         */
        fun getWidgetUpdatePendingIntent(context: Context, widgetId: Int): PendingIntent {
            val intent = Intent(context, WeatherAppWidget::class.java)
            intent.action = WeatherAppWidget.ACTION_FORCE_REFRESH
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            // The widget's id is the request code, so each widget has its own PendingIntent and
            // FLAG_UPDATE_CURRENT replaces only that widget's extras. FLAG_IMMUTABLE stops the
            // holder from altering them.
            return PendingIntent.getBroadcast(
                context,
                widgetId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /**
         * One PendingIntent for all widgets; the two widget helpers use the widget's id as request
         * code, so no widget's PendingIntent matches and overwrites another's.
         */
        fun getMainActivityPendingIntent(context: Context): PendingIntent {
            return PendingIntent.getActivity(
                context,
                2345,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Launches the configure activity with the standard configure action and single-id extra,
         * as a widget host would, one per widget id.
         */
        fun getConfigureActivityPendingIntent(context: Context, widgetId: Int): PendingIntent {
            val intent = Intent(context, ConfigureWeatherAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            return PendingIntent.getActivity(
                context,
                widgetId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
