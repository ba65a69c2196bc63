/*
 * Drives the widget's list. onUpdate starts RemoteFetchService for each widget id and marks the
 * widget_list data as changed. The service answers with a DATA_FETCHED broadcast, which onReceive
 * handles by building a badge_count layout whose list is fed by WidgetService and whose row taps
 * open MainActivity. super.onReceive runs first, so the standard update callbacks still dispatch
 * before the custom actions are checked.
 */
package cu.entumovil.cubadebate.UI.TitularWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.UI.Activities.MainActivity

class WidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        if (appWidgetIds != null) {
            for (i in appWidgetIds) {
                val intent = Intent(context, RemoteFetchService::class.java)
                intent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    i
                )
                context?.startService(intent)
            }
            // Makes each existing factory run onDataSetChanged and reload the news from the
            // database.
            appWidgetManager?.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    fun updateWidgetListView(context: Context?, appWidgetId: Int): RemoteViews {
        val remoteViews = RemoteViews(context?.packageName, R.layout.badge_count)
        val serviceIntent = Intent(context, WidgetService::class.java)
        serviceIntent.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )

        // Putting the intent's own URI into its data makes the intent differ per widget id,
        // because extras are ignored when the system compares intents to bind adapters.
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))

        remoteViews.setRemoteAdapter(appWidgetId, R.id.widget_list, serviceIntent)
        // Shows widget_empty while the adapter reports zero rows.
        remoteViews.setEmptyView(R.id.widget_list, R.id.widget_empty)
        return remoteViews
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        var appWidgetId: Int?
        if (intent?.action == DATA_FETCHED) {
            appWidgetId = intent?.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                0
            )
            val mgr = AppWidgetManager.getInstance(context)

            if (appWidgetId == null) {
                throw NullPointerException()
            }

            val remoteViews = updateWidgetListView(context, appWidgetId)

            val clickIntent = Intent(context, MainActivity::class.java)
            clickIntent.action = "cu.entumovil.cubadebte.item.click"
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
            // This is the template for row taps: each row's fill-in intent from ListProvider adds
            // its position and, for source 1, the news model to this MainActivity intent.
            val clickPendingIntent = PendingIntent.getActivity(
                context,
                0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            remoteViews.setPendingIntentTemplate(
                R.id.widget_list,
                clickPendingIntent
            )
            mgr.updateAppWidget(appWidgetId, remoteViews)
        }
        if (intent?.action == "cu.entumovil.cubadebte.item.click") {
            Log.e("message", "onclick listener")
        }
    }

    companion object {
        const val DATA_FETCHED = "com.wordpress.laaptu.DATA_FETCHED"
    }
}
