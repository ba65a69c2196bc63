package cu.entumovil.cubadebate.Util.Service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver
import android.util.Log

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.Util.Util

import java.text.SimpleDateFormat
import java.util.Date

/**
 * AlarmService
 * Servicio encargado de notificar cuando a la suscripción le quedan 5 días antes
 * de expirar y de eliminar las noticias antiguas almacenadas en la BD local de la app.
 */
class AlarmService(name: String = "AlarmService") : IntentService(name) {

    /**
     * Procesar el intent correspondiente
     * @param intent: Intent a procesar, en este caso se quita del wakeful mode actual
     * @see IntentService.onHandleIntent
     */
    override fun onHandleIntent(intent: Intent?) {
        // Releases the wake lock held for this intent before any of the checks below run.
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
        Log.e("alarm", "alarm services")

        // Both subscriptions are checked independently, so each can raise its own notification.
        checkForEndDate(CubadebateApplication.SUBSCRIPTION_END_DATE)
        checkForEndDate(CubadebateApplication.SUBSCRIPTION_SPORT_END_DATE)
        // Old news are deleted on every run, whether or not any subscription is about to expire.
        DbUtil.deleteNewsOlder(applicationContext)
    }

    /**
     * checkForEndDate
     * Verificar si la suscripción del preferenceName esta por vencer
     * @param preferenceName: Valor de la SharedPreference con la que se va a revisar la suscripción
     */
    fun checkForEndDate(preferenceName : String){
        val sharedPreferences = getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE)
        // A missing key or an empty stored value means there is no end date, so nothing is
        // notified.
        if(sharedPreferences.contains(preferenceName)){
            Log.e("alarm", "$preferenceName alarm contain end_date")

            val endDate = sharedPreferences.getString(preferenceName, "")
            Log.e("alarm", "$preferenceName alarm end_date $endDate")
            if(!endDate.isEmpty()){
                Log.e("alarm", "contain_date")
                // Expects day, month without padding, and four-digit year, separated by slashes.
                val dateToCompare = SimpleDateFormat("dd/M/yyyy").parse(endDate)
                val now = Date()
                val diferencia = Util.getDiferencia(now, dateToCompare)
                Log.e("alarm", "$preferenceName contain_date $diferencia")
                // Notifies only on a run where the difference is exactly 5.
                if(diferencia.toInt() == 5){
                    val s = "Su suscripción finaliza en  $diferencia " + if(diferencia.toInt() == 1) "día." else "días."
                    // The sport subscription gets "Deporte" appended to the title.
                    val title = if(preferenceName == CubadebateApplication.SUBSCRIPTION_SPORT_END_DATE) "Cubadebate" + " Deporte" else "Cubadebate"
                    Util.showNotification(applicationContext, s, android.R.drawable.ic_dialog_alert, -1, -1, title)
                }
            }
        }
    }
}
