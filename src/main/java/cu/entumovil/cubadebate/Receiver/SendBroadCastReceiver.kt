/*
 * Reports the outcome of a sent SMS as a toast, based on the result code attached to the
 * broadcast. onReceive first maps that code to a success flag or to an error string from
 * resources. Then, only for the three SMS_SENT actions (matched ignoring case), it picks the
 * message by action: the update text, replaced by the subscribe or unsubscribe variant when that
 * action matches. PROMO_REQUEST and COMMENT_SENT broadcasts, and any result code other than the
 * four handled ones, produce no toast.
 */
package cu.entumovil.cubadebate.Receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.widget.Toast

import cu.entumovil.cubadebate.R

class SendBroadCastReceiver : BroadcastReceiver() {

    companion object {
        const val SMS_SENT = "cu.entumovil.cubadebate.SMS_SENT"
        const val SMS_SENT_SUB = "cu.entumovil.cubadebate.SMS_SENT_SUBS"
        const val SMS_SENT_UNSUB = "cu.entumovil.cubadebate.SMS_SENT_UNSUB"
        const val PROMO_REQUEST = "cu.entumovil.cubadebate.PROMO_REQUESTED"
        const val COMMENT_SENT = "cu.entumovil.cubadebate.COMMENT_SENT"

    }


    override fun onReceive(context: Context?, intent: Intent?) {
        var errorMessage = ""
        var error = false
        var success = false

        // resultCode is the result set for this broadcast by the SMS send; any unlisted code
        // leaves both error and success false.
        when (resultCode){

             Activity.RESULT_OK -> success = true

            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                error = true
                errorMessage = context?.resources!!.getString(R.string.generic_failure)
            }
            SmsManager.RESULT_ERROR_RADIO_OFF -> {
                error = true
                errorMessage = context?.resources!!.getString(R.string.radio_off)
            }

            SmsManager.RESULT_ERROR_NO_SERVICE -> {
                error = true
                errorMessage = context?.resources!!.getString(R.string.no_service)
            }



        }
        if(intent?.action!!.equals(SendBroadCastReceiver.SMS_SENT, ignoreCase = true) ||
                intent?.action!!.equals(SendBroadCastReceiver.SMS_SENT_SUB, ignoreCase = true) ||
        intent?.action!!.equals(SendBroadCastReceiver.SMS_SENT_UNSUB, ignoreCase =true)) {
            if(error){
                // failure text depends on which kind of SMS was sent
                var info = context?.resources!!.getString(R.string.update_cant_sent) + " " + errorMessage
                // Example: RESULT_ERROR_RADIO_OFF with SMS_SENT_SUB makes info the
                // subscription_cant_sent text, a space, then the radio_off text.
                if(intent?.action!!.equals(SendBroadCastReceiver.SMS_SENT_SUB, ignoreCase = true))
                    info = context?.resources!!.getString(R.string.subscription_cant_sent) + " " + errorMessage
                if(intent?.action!!.equals(SendBroadCastReceiver.SMS_SENT_UNSUB, ignoreCase = true))
                    info = context?.resources!!.getString(R.string.unsubscription_cant_sent) + " " + errorMessage
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show()
            }
            if (success) {
                // Holds a string resource id, which makeText resolves itself.
                var toast = R.string.update_requested
                if(intent?.action!!.equals(SendBroadCastReceiver.SMS_SENT_SUB, ignoreCase = true))
                    toast = R.string.subscribe
                // The unsubscribe check runs last, but the actions are distinct, so at most one
                // override applies.
                toast = if(intent?.action!!.equals(SendBroadCastReceiver.SMS_SENT_UNSUB, ignoreCase = true))
                    R.string.unsubcribe
                else
                    toast
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
