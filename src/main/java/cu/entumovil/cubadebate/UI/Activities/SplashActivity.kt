/*
 * Shows the splash layout, makes sure the listed runtime permissions are granted, and then opens
 * MainActivity after a delay. On API 23 and later, onCreate checks each permission; if any is
 * denied it asks for all of them at once, and onRequestPermissionsResult either shows a toast and
 * closes or continues. Otherwise it goes straight to initialize, which schedules the delayed
 * launch through callNextActivity. processResult saves a subscription flag both in a static field
 * and in shared preferences before starting the same delayed launch.
 */
package cu.entumovil.cubadebate.UI.Activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.widget.Toast

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.R

class SplashActivity : Activity() {
    /**
     * Requested as one batch, so a single missing entry makes the user see the whole request
     * again.
     */
    val permissionNeeded:Array<String> = arrayOf("android.permission.READ_EXTERNAL_STORAGE",
                                                 "android.permission.WRITE_EXTERNAL_STORAGE",
                                                 "android.permission.ACCESS_NETWORK_STATE",
                                                 "android.permission.READ_SMS",
                                                 "android.permission.SEND_SMS",
                                                 "android.permission.READ_PHONE_STATE",
                                                 "android.permission.RECEIVE_SMS",
                                                 "android.permission.INTERNET",
                                                 "android.permission.WAKE_LOCK")
    /**
     * Below API 23 permissions are granted at install time, so the check is skipped and the app
     * moves on at once.
     */
    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        //---------------------------Request permissions Android M or later--------------------------
        if(Build.VERSION.SDK_INT >= 23) {
            var permissionsGranted:Boolean = true
            permissionNeeded.forEach { e ->
                if(checkSelfPermission(e) == PackageManager.PERMISSION_DENIED) {
                    permissionsGranted = false
                    // This only ends the current lambda call, so the loop still visits the
                    // remaining entries; once set to false the flag stays false.
                    return@forEach
                }
            }

            if(!permissionsGranted) {
                // The result comes back in onRequestPermissionsResult under the same request code,
                // which is shared with MainActivity.
                ActivityCompat.requestPermissions(this, permissionNeeded, MainActivity.REQUEST_PERMISSION_CODE)
            }
            else {
                initialize()
            }
        }
        else
            initialize()
        //-------------------------------------------------------------------------------------------
    }



    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            MainActivity.REQUEST_PERMISSION_CODE -> {
                var perGranted:Boolean = true
                // If the request is interrupted, grantResults can be empty, so the flag stays true
                // and the app goes on to initialize.
                grantResults.forEach { gR ->
                    if(gR == PackageManager.PERMISSION_DENIED) {
                        perGranted = false
                        return@forEach
                    }
                }

                if(!perGranted) {
                    Toast.makeText(this, "No fueron permitidos los permisos requeridos, lo cual puede" +
                                                   " provocar el incorrecto funcionamiento de la aplicación. Por" +
                                                   " favor considere la aprobación de los mismos.", Toast.LENGTH_LONG).show()
                    // Closing here means MainActivity is never started when any single permission
                    // is refused.
                    finish()
                }
                else {
                    initialize()
                }

            }
        }
    }

    private fun initialize() {
        callNextActivity()
    }



    /**
     * The launch is posted on the root view, so it runs on the UI thread after the given delay
     * (3000 ms by default).
     */
    fun callNextActivity(delay:Long = 3000) {
        (findViewById<ConstraintLayout>(R.id.activity_splash)).postDelayed({
            // If the user left the splash screen during the delay, this skips the launch so
            // MainActivity does not open after the app was dismissed.
            if(!isFinishing) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }, delay)
    }

    fun processResult(state:Boolean) {
        // The editor buffers changes until commit below, so the static field and the stored
        // preference are updated together.
        val preferences = getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE).edit()
        if(state) {

            //Fijar el estado de suscripcion para acceso rapido a la misma
            CubadebateApplication.hasSubcription = true



            //Guardar el estado de suscripcion como preferencia
            preferences.putInt(CubadebateApplication.SUSCRIPTION, 1)

        }
        else {
            //Fijar el estado de suscripcion para acceso rapido a la misma
            CubadebateApplication.hasSubcription = false

            //Guardar el estado de suscripcion como preferencia
            preferences.putInt(CubadebateApplication.SUSCRIPTION, 0)

        }

        // commit writes synchronously, so the stored flag is on disk before the next activity
        // starts.
        preferences.commit()
        callNextActivity()
    }
}
