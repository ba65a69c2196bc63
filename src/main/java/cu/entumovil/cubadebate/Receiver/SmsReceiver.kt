/*
 * Receives incoming SMS broadcasts, rebuilds the message text from its PDUs, and routes it by
 * sender. Texts from the "Cubadebate" or "cddeporte" senders go to a shared SmsParser held on
 * MainActivity and switch the matching subscription flag on. Texts from "8100" and "8000" are
 * matched against fixed Spanish phrases to record a subscription, renewal, expiry or cancellation.
 * The methods share state through SharedPreferences under CubadebateApplication keys and through
 * static fields such as showingDialog, subsMessageText and hasSubcription. After a preference
 * change, the current activity's menu is refreshed with setMenuOption.
 */
package cu.entumovil.cubadebate.Receiver

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.telephony.SmsMessage

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.Util.SmsParser
import cu.entumovil.cubadebate.Util.Util
import cu.entumovil.informationmodule.Util.ModuleApplication

import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

class SmsReceiver : BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context?, intent: Intent?) {
        val smsBundle: Bundle? = intent?.extras
        // Each element of the "pdus" extra is one raw segment of the message, and the loop below
        // turns each into an SmsMessage.
        val pdus: Array<*> = smsBundle?.get("pdus") as Array<*>
        val messages: MutableList<SmsMessage> = mutableListOf()
        for (pdu in pdus) {
            val message: SmsMessage = SmsMessage.createFromPdu(pdu as ByteArray)
            messages.add(message)
        }
        // The first segment supplies the sender and timestamp for the whole message.
        val sms: SmsMessage = messages[0]
        // A single segment or a replace-type message uses the first segment's display body.
        // Otherwise all segment bodies are joined in order, so a confirmation split over two
        // segments is matched below as one complete phrase.
        val body: String = if (messages.size == 1 || sms.isReplace) {
            sms.displayMessageBody
        } else {
            val bodyText = StringBuilder()
            for (msg in messages) {
                bodyText.append(msg.messageBody)
            }
            bodyText.toString()
        }
        val phoneNumber: String = sms.originatingAddress!!
        val date: Long = sms.timestampMillis

        // "Cubadebate" must match exactly, while "cddeporte" is compared after lowercasing, so any
        // casing of it is accepted.
        if (sms.originatingAddress == "Cubadebate" || sms.originatingAddress!!.lowercase() == "cddeporte") {
            // The parser is created once and kept in a static field on MainActivity for reuse by
            // later broadcasts.
            if (MainActivity.smsParser == null)
                MainActivity.smsParser = SmsParser(context!!)

            // All four fields are assigned before processMessage runs, so the parser always sees
            // this message's data rather than the previous one's.
            MainActivity.smsParser?.apply {
                this.body = body
                this.phoneNumber = phoneNumber
                this.date = Date(date)
                this.originatingAddress = sms.originatingAddress!!.lowercase()
                processMessage()
            }
            try {
                // Any exception here, including a failed cast when context is null, is swallowed
                // so the preference update below still runs.
                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(2000)
            } catch (e: Exception) {
            }

            val prefs = context?.getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE)
            val editor = prefs?.edit()
            // The sport sender sets SUSCRIPTION_SPORT and every other sender sets SUSCRIPTION.
            // commit writes synchronously before the menu refresh.
            if(sms.originatingAddress!!.lowercase() == "cddeporte"){
                editor?.putInt(CubadebateApplication.SUSCRIPTION_SPORT, 1)
            } else{
                editor?.putInt(CubadebateApplication.SUSCRIPTION, 1)
            }
            editor?.commit()
            CubadebateApplication.activity?.setMenuOption()

        } else {
            if (sms.originatingAddress == "8100")
                processRenovOrSubsSms(body, context)
            else if (sms.originatingAddress == "8000")
                processPossibleCancelSms(body, context)
        }
    }

    /**
     * Handles texts from 8000: it records a cancellation or reports that no subscription exists.
     */
    private fun processPossibleCancelSms(body: String, context: Context?) {
        // Texts that are not cancellations only produce a "not subscribed" notice when they carry
        // the "no existe" phrase. Any other text from 8000 is ignored because of the return below.
        if (!(body.lowercase().contains("su suscripción al servicio noticioso de cubadebate ha sido cancelada") ||
            body.lowercase().contains("su suscripción al servicio noticioso de cubadebate deporte ha sido cancelada"))
        ) {
            if (body.lowercase().contains("la suscripción al servicio noticioso de cubadebate no existe") ||
                body.lowercase().contains("la suscripción al servicio noticioso de cubadebate deporte no existe")
            ) {

                // "deporte" anywhere in the body selects the sport wording.
                val sms: String = if (body.lowercase().contains("deporte")) {
                    "Usted no está suscrito al Servicio Noticioso de Cubadebate Deporte."
                } else {
                    "Usted no está suscrito al Servicio Noticioso de Cubadebate."
                }
                // A dialog opens only if none is already showing, using
                // CubadebateApplication.activity first and ModuleApplication.activity second. If a
                // dialog is showing, the text is stored in subsMessageText instead.
                if (!CubadebateApplication.showingDialog) {
                    CubadebateApplication.showingDialog = true
                    if (CubadebateApplication.activity != null) {
                        Util.showInfoDialogSubs(CubadebateApplication.activity!!, sms)
                    } else {
                        if (ModuleApplication.activity != null) {
                            Util.showInfoDialogSubs(ModuleApplication.activity!!, sms)
                        }
                    }
                } else {
                    CubadebateApplication.subsMessageText = sms
                }
            }
            return
        }

        val prefs = context?.getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE)
        val editor = prefs?.edit()
        // A cancellation removes the stored end date and sets the flag to 0 only for the service
        // named in the body.
        if (body.lowercase().contains("cubadebate deporte")) {
            editor?.remove(CubadebateApplication.SUBSCRIPTION_SPORT_END_DATE)
            editor?.putInt(CubadebateApplication.SUSCRIPTION_SPORT, 0)
        } else {
            editor?.remove(CubadebateApplication.SUBSCRIPTION_END_DATE)
            editor?.putInt(CubadebateApplication.SUSCRIPTION, 0)
        }
        editor?.commit()

        // hasSubcription is cleared whichever service was cancelled.
        CubadebateApplication.hasSubcription = false
        CubadebateApplication.activity?.setMenuOption()


        // The "@sport" placeholder becomes " Deporte" or nothing, which gives the two cancellation
        // notices.
        val sms = if (body.lowercase().contains("deporte")) {
            "Su suscripción al Servicio Noticioso de Cubadebate@sport ha sido cancelada.".replace("@sport", " Deporte")
        } else {
            "Su suscripción al Servicio Noticioso de Cubadebate@sport ha sido cancelada.".replace("@sport", "")
        }

        if (!CubadebateApplication.showingDialog) {
            CubadebateApplication.showingDialog = true
            if (CubadebateApplication.activity != null) {
                Util.showInfoDialogSubs(CubadebateApplication.activity!!, sms)
            } else {
                if (ModuleApplication.activity != null) {
                    Util.showInfoDialogSubs(ModuleApplication.activity!!, sms)
                }
            }
        } else {
            CubadebateApplication.subsMessageText = sms
        }
    }

    /**
     * Handles texts from 8100: a subscription or renewal stores an end date and sets the flag,
     * while an expiry posts a notification.
     */
    private fun processRenovOrSubsSms(body: String, context: Context?) {
        if (body.lowercase().contains("su suscripción al servicio noticioso de cubadebate ha sido renovada") ||
            body.lowercase().contains("usted se ha suscrito al servicio noticioso de cubadebate") ||
            body.lowercase().contains("su suscripción al servicio noticioso de cubadebate deporte ha sido renovada") ||
            body.lowercase().contains("usted se ha suscrito al servicio noticioso de cubadebate deporte")
        ) {
            val prefs = context?.getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE)
            val editor = prefs?.edit()
            // Takes the first day/month pair in the body, for example "15/3".
            val pattern = Pattern.compile("\\d+\\/\\d+")
            val matcher = pattern.matcher(body)

            var sport = 0
            if (matcher.find()) {

                var dstr = matcher.group(0)
                val y = SimpleDateFormat("yyyy").format(Date())
                // The current year is appended, so "15/3" is parsed with dd/M/yyyy as the 15th of
                // March of this year.
                var date: Date = SimpleDateFormat("dd/M/yyyy").parse("$dstr/$y")

                // The SMS only carries day/month; a date already past belongs to next year
                if (date.before(Date())) {
                    // The parse yields midnight, so a day/month equal to today also counts as past
                    // and moves to next year.
                    date = SimpleDateFormat("dd/M/yyyy").parse("$dstr/${y.toInt() + 1}")
                }

                // The end date is stored in the normalized dd/M/yyyy form, with the year, under
                // the sport or the general key.
                if (body.lowercase().contains("cubadebate deporte")) {
                    sport = 1
                    editor?.putString(CubadebateApplication.SUBSCRIPTION_SPORT_END_DATE, SimpleDateFormat("dd/M/yyyy").format(date))
                } else {
                    sport = 0
                    editor?.putString(CubadebateApplication.SUBSCRIPTION_END_DATE, SimpleDateFormat("dd/M/yyyy").format(date))
                }

                // The notice shows the raw day/month from the SMS, not the year-adjusted date. The
                // renewal wording replaces the subscription wording when the body says "ha sido
                // renovada".
                var sms =
                    "Usted se ha suscrito al servicio Noticioso de Cubadebate@service. Su servicio estará activo hasta el $dstr."
                if (body.lowercase().contains("ha sido renovada")) {
                    sms = "Su suscripción al servicio noticioso de Cubadebate@service ha sido renovada hasta $dstr. Precio \$1.00"
                }
                val s = if (sport != 0) {
                    sms.replace("@service", " Deporte")
                } else {
                    sms.replace("@service", "")
                }

                // A dialog opens only when none is showing. Otherwise the text goes to
                // subsMessageText.
                if (!CubadebateApplication.showingDialog) {
                    if (CubadebateApplication.activity != null) {
                        Util.showInfoDialogSubs(CubadebateApplication.activity!!, s)
                    }else{
                        if (ModuleApplication.activity != null) {
                            Util.showInfoDialogSubs(ModuleApplication.activity!!, s)
                        }
                    }
                } else {
                    CubadebateApplication.subsMessageText = s
                }
            }

            // This runs even when no day/month was found, so the flag is set without an end date.
            CubadebateApplication.hasSubcription = true
            if (body.lowercase().contains("cubadebate deporte")) {
                editor?.putInt(CubadebateApplication.SUSCRIPTION_SPORT, 1)
            } else {
                editor?.putInt(CubadebateApplication.SUSCRIPTION, 1)
            }
            editor?.commit()
            CubadebateApplication.activity?.setMenuOption()
        } else if (body.lowercase().contains("su suscripción al servicio noticioso de cubadebate acaba de expirar") ||
            body.lowercase().contains("su suscripción al servicio noticioso de cubadebate deporte acaba de expirar")
        ) {
            // The service name in the notification depends on whether the body names "cubadebate
            // deporte".
            val cd = "Cubadebate" + if(body.lowercase().contains("cubadebate deporte")) " Deporte" else ""
            // Expiry only posts a notification, and no preference or flag is changed.
            Util.showNotification(
                context!!,
                "Su suscripción acaba de expirar.",
                android.R.drawable.ic_dialog_alert,
                -1, -1, cd
            )
        }
    }
}
