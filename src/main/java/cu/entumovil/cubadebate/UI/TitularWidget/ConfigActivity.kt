/*
 * Configures a newly placed widget instance by reading the widget id from the launching intent,
 * reporting it back as RESULT_OK, starting RemoteFetchService for that id and finishing. onCreate
 * calls assignAppWidgetId before startWidget, so the id is set before it goes into both intents.
 */
package cu.entumovil.cubadebate.UI.TitularWidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import cu.entumovil.cubadebate.R

class ConfigActivity : Activity(), View.OnClickListener {
    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent has no extras or no widget id extra.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.config_activity)

        assignAppWidgetId()

       startWidget()
    }

    private fun assignAppWidgetId() {
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.widgetStartButton) {
            startWidget()
        }
    }

    private fun startWidget() {
        val resultIntent = Intent()
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // RESULT_OK with the widget id tells the host that configuration succeeded, so it keeps
        // the widget.
        setResult(RESULT_OK, resultIntent)

        val fetchService = Intent(this, RemoteFetchService::class.java)
        fetchService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        startService(fetchService)

        finish()
    }
}
