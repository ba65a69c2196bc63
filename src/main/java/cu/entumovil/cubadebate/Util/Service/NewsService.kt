package cu.entumovil.cubadebate.Util.Service

import android.app.IntentService
import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver
import android.util.Log

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.Util.AsyncTask.FetchFeedAsyncTask
import cu.entumovil.cubadebate.Util.Util

import java.text.SimpleDateFormat
import java.util.Date

/**
 * NewsService
 * Servicio encargado de descargar las noticias cuando hay conexion
 */
class NewsService(name: String? = "NewsService") : IntentService(name) {
    /**
     * Procesar el intent correspondiente
     * @param intent: Intent a procesar, en este caso se quita del wakeful mode actual
     * @see IntentService.onHandleIntent
     */
    override fun onHandleIntent(intent: Intent?) {
        // The wake lock is released before the connection check and fetch are started.
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
        val currentTime = SimpleDateFormat("dd/MM/yyyy HH:mm")
        // Skips the fetch when offline or when the downloadFromFragment flag is set.
        if (Util.checkConnection(applicationContext) && !CubadebateApplication.downloadFromFragment)
            FetchFeedAsyncTask(applicationContext, "").execute()

        // Logged on every run, even when no fetch was started.
        Log.e("news_service", "executing services at " + currentTime.format(Date()))
    }
}
