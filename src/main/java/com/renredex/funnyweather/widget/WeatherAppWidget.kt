/*
 * Sorts the widget ids from each system update broadcast or force-refresh broadcast into three
 * groups, based on the WidgetData stored for each id. Ids with no stored record show the configure
 * view. Stored records for which isRefreshThresholdMet returns false, when the refresh is not
 * forced, redraw their last state, or the failed state if none is stored. The remaining records
 * are passed to RefreshWidgetWorker through one uniquely named WorkManager chain. DAO lookups
 * suspend, so both entry points run their work in a GlobalScope coroutine.
 */
package com.renredex.funnyweather.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.renredex.funnyweather.widget.configure.WidgetData
import com.renredex.funnyweather.widget.configure.WidgetDataDao
import com.renredex.funnyweather.widget.util.WidgetViewStateUtils
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WeatherAppWidget : AppWidgetProvider(), KoinComponent {
    companion object {
        const val ACTION_FORCE_REFRESH =
            "com.renredex.funnyweather.action.FORCE_REFRESH"
        private const val REFRESH_WIDGET_WORK_NAME = "refreshWeatherWidget"
        /**
         * 1000 * 50 * 60 = 3,000,000 milliseconds, which is 50 minutes.
         */
        const val REFRESH_TIME_MILLIS = 1000 * 50 * 60
    }

    private val widgetDataDao: WidgetDataDao by inject()

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        GlobalScope.launch { updateWidgets(context, appWidgetIds) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass dispatches the standard widget broadcasts such as update, so only the
        // custom action is handled here.
        super.onReceive(context, intent)
        if (intent.action == ACTION_FORCE_REFRESH) {
            // If the extras or the id array are missing, the array is empty, so every group is
            // empty and no work is enqueued.
            val appWidgetIds = intent.extras?.getIntArray(
                AppWidgetManager.EXTRA_APPWIDGET_IDS
            ) ?: IntArray(0)
            GlobalScope.launch { updateWidgets(context, appWidgetIds, true) }
        }
    }

    private suspend fun updateWidgets(
        context: Context,
        appWidgetIds: IntArray,
        forceRefresh: Boolean = false
    ) {
        // Each id is read from the DAO once in each of the three helpers.
        getWidgetsToReconfigure(appWidgetIds).forEach {
            WidgetViewStateUtils.displayConfigure(context, it)
        }

        // Both filters receive the same instant. When the refresh is forced, every stored record
        // goes to the refresh list and none is redrawn.
        val now = Date()
        getWidgetsNotReadyForRefresh(
            appWidgetIds,
            now,
            forceRefresh
        ).forEach {
            WidgetViewStateUtils.displayWidgetViewState(
                context,
                it.widgetId,
                it.lastState ?: getFailedWidgetViewState()
            )
        }

        getWidgetsToRefresh(
            widgetDataDao,
            appWidgetIds,
            now,
            forceRefresh
        ).takeIf {
            // This skips enqueuing a worker that would have no ids.
            it.isNotEmpty()
        }?.let {
            scheduleRefresh(context, it.map { data -> data.widgetId }.toIntArray())
        }
    }

    private fun scheduleRefresh(context: Context, appWidgetIds: IntArray
    ) {
        val work = OneTimeWorkRequest.Builder(RefreshWidgetWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putIntArray(RefreshWidgetWorker.DATA_KEY_WIDGET_IDS, appWidgetIds)
                    .build()
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                REFRESH_WIDGET_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                work
            )
    }

    private suspend fun getWidgetsToReconfigure(
        widgetIds: IntArray
    ): List<Int> {
        var widgetsToReconfigure = listOf<Int>()

        widgetIds.forEach {
            if (null == widgetDataDao.get(it)) {
                widgetsToReconfigure += it
            }
        }
        return widgetsToReconfigure
    }

    private suspend fun getWidgetsNotReadyForRefresh(
        widgetIds: IntArray,
        timeStamp: Date,
        forcedRefresh: Boolean = false
    ): List<WidgetData> {
        // Ids with no stored record are dropped here, because getWidgetsToReconfigure already
        // handles them.
        return widgetIds.map { widgetDataDao.get(it) }.filterNotNull()
            .filterNot { forcedRefresh || isRefreshThresholdMet(it, timeStamp) }
    }


    private suspend fun getWidgetsToRefresh(
        widgetDataDao: WidgetDataDao,
        appWidgetIds: IntArray,
        timeStamp: Date,
        forcedRefresh: Boolean = false
    ): List<WidgetData> {
        // This keeps exactly the stored records that getWidgetsNotReadyForRefresh removes for the
        // same timestamp and flag.
        return appWidgetIds.map {
            widgetDataDao.get(it)
        }.filterNotNull().filter { forcedRefresh || isRefreshThresholdMet(it, timeStamp) }
    }
}
