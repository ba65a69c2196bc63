package cu.entumovil.cubadebate.Receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo

import cu.entumovil.cubadebate.CubadebateApplication

class NetworkChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A device without one of the network types (a Wi-Fi only tablet) has no NetworkInfo for it.
        // A null context fails this cast.
        val connectManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.getState() != NetworkInfo.State.CONNECTED && // if 3g not connectes
                connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.getState() != NetworkInfo.State.CONNECTING && // if 3g not connecting
                connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.getState() != NetworkInfo.State.CONNECTED && // if wifi not connected
                connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.getState() != NetworkInfo.State.CONNECTING // if wifi not conecting
              ) {  // there is no conexion

          // Loss is reported only when at least one type is disconnected or disconnecting. Other
          // idle states notify no listener.
          if(connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.getState() == NetworkInfo.State.DISCONNECTED ||
                  connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.getState() == NetworkInfo.State.DISCONNECTING ||
                  connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.getState() == NetworkInfo.State.DISCONNECTED ||
                  connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.getState() == NetworkInfo.State.DISCONNECTING){
              for(network in CubadebateApplication.currentNetworkListener){
                  network.connectionLost()
              }
          }
        } else {
            // Reached when either type is connected or still connecting, so connecting already
            // counts as established.
            for(network in CubadebateApplication.currentNetworkListener){
                network.conectionStablish()
            }
        }
    }
}
