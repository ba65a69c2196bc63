/*
 * Starts AlarmService each time a broadcast with ALARM_ACTION arrives, and ignores every other
 * action.
 */
package cu.entumovil.cubadebate.Receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cu.entumovil.cubadebate.Util.Service.AlarmService

class AlarmReceiver: BroadcastReceiver() {

    companion object {
       const val REQUEST_ALARM_CODE = 295
        val REQUEST_ALARM_NEWS_CODE = 245
        /**
         * Compared case-sensitively with the incoming action; it differs from AlarmNewsReceiver's
         * action, so each receiver starts only its own service.
         */
        const val ALARM_ACTION = "cu.entumovil.cubadebate.alarm"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent?.action?.equals(ALARM_ACTION)!!){
            val serviceIntent = Intent(context, AlarmService::class.java)
            context?.startService(serviceIntent)
        }
    }
}
