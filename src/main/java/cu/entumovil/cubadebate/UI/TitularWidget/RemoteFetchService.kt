/*
 * Relays a widget refresh. onStartCommand takes the widget id from the intent, broadcasts
 * DATA_FETCHED for that id to WidgetProvider, then pushes a bare badge_count layout to the same
 * id. The service stops itself inside populateWidget right after sending the broadcast.
 */
package cu.entumovil.cubadebate.UI.TitularWidget

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.IBinder
import android.widget.RemoteViews
import cu.entumovil.cubadebate.R

class RemoteFetchService : Service() {
    /**
     * Starts at 0 and keeps its previous value when an intent arrives without the widget id extra.
     */
    private var appWidgetId = 0

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent == null) throw NullPointerException()
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        populateWidget()
        val views = RemoteViews(applicationContext.packageName, R.layout.badge_count)

        val mgr =
            AppWidgetManager.getInstance(applicationContext)
        // This update carries no list adapter; the adapter is attached when WidgetProvider handles
        // the DATA_FETCHED broadcast.
        mgr.updateAppWidget(appWidgetId, views)
        return super.onStartCommand(intent, flags, startId)
    }

    // Notifies WidgetProvider so it rebuilds the widget list, then stops the service
    private fun populateWidget() {
        val widgetUpdate = Intent()
        widgetUpdate.action = WidgetProvider.DATA_FETCHED
        widgetUpdate.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )
        sendBroadcast(widgetUpdate)
        stopSelf()
    }
}
