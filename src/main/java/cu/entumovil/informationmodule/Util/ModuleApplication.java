/*
 * Keeps a process-wide flag, movilNetworkAvailable, that tells whether the mobile network is in
 * service. onCreate resets the flag to true and registers an inner listener with the
 * TelephonyManager for service-state changes. Each change then rewrites the static flag, which
 * other code can read without holding a reference to the application.
 */
package cu.entumovil.informationmodule.Util;

import android.app.Activity;
import android.app.Application;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class ModuleApplication extends Application {

    public static Activity activity;
    /**
     * Starts as true, so readers see the network as available until the first service-state
     * callback arrives.
     */
    public static Boolean movilNetworkAvailable = true;
    public static Application application;
    public static String serviceState;

    @Override
    public void onCreate() {
        super.onCreate();
        movilNetworkAvailable = true;
        //Listener para capturar las cambios de estado de la red movil
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneManager.listen(new PhoneStateAvaiabilityListener(), PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public class PhoneStateAvaiabilityListener extends PhoneStateListener {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            // Only STATE_IN_SERVICE sets the flag to true. Emergency-only, out-of-service and
            // power-off all set it to false, and any other state value leaves it as it was.
            switch (serviceState.getState()) {
                case ServiceState.STATE_EMERGENCY_ONLY:
                    movilNetworkAvailable = false;
                    break;
                case ServiceState.STATE_IN_SERVICE:
                    movilNetworkAvailable = true;
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    movilNetworkAvailable = false;
                    break;
                case ServiceState.STATE_POWER_OFF:
                    movilNetworkAvailable = false;
                    break;
            }
        }
    }
}
