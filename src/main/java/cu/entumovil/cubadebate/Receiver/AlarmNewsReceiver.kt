/*
 * Starts NewsService each time a broadcast with the news alarm action arrives, and ignores every
 * other action.
 */
package cu.entumovil.cubadebate.Receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cu.entumovil.cubadebate.Util.Service.NewsService

class AlarmNewsReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Compared case-sensitively with the incoming action before the service is started.
         */
        const val ALARM_ACTION = "cu.entumovil.cubadebate.alarm.news"
    }



    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action?.equals(ALARM_ACTION)!!) {
            val serviceIntent = Intent(context, NewsService::class.java)
            context?.startService(serviceIntent)
        }
    }
}
