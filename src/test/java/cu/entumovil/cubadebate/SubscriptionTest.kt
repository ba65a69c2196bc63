/*
 * Drives MainActivity's subscription, unsubscription and comment dialogs and checks what
 * Robolectric's shadow SmsManager records. It also checks the toasts that SendBroadCastReceiver
 * shows for each send result, and what happens when the phone reports no service. setUp() clears
 * the last recorded message and sets an in-service state before building the activity, so each
 * test starts with nothing sent. sent() plays the radio's part by firing the PendingIntent
 * attached to the last message with a chosen result code.
 */
package cu.entumovil.cubadebate

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.ServiceState
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cu.entumovil.cubadebate.Receiver.SendBroadCastReceiver
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 8 and 9: comments and subscriptions sent by SMS, and the toast of their send result. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    private lateinit var main: MainActivity
    /**
     * This is a getter, so every use reads the shadow of the current default SmsManager.
     */
    private val sms get() = shadowOf(SmsManager.getDefault())

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.setOnline(false)
        // Clearing here makes the assertNull checks refer only to sends made in the current test.
        sms.clearLastSentTextMessageParams()
        TestSupport.setServiceState(ServiceState.STATE_IN_SERVICE)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id)

    /**
     * This clicks a drawer row, then ticks the given checkboxes in the order given, in the dialog
     * that opens.
     */
    private fun openDialog(row: Int, vararg boxes: Int): Dialog {
        main.findViewById<View>(row)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        for (box in boxes) dialog.findViewById<View>(box).performClick()
        return dialog
    }

    private fun sent(result: Int) {
        // Firing the sent intent with a code stands in for the system reporting the send outcome.
        // idle() then lets the receiver show its toast.
        sms.lastSentTextMessageParams.sentIntent.send(TestSupport.app, result, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theDrawersRowsConfirmThenSendOneSmsPerCheckedOption() {
        val dialog = openDialog(R.id.nav_subscribe)
        text(dialog, R.id.btn_ok).performClick()
        // OK with no option ticked leaves the confirmation text hidden.
        assertEquals(View.GONE, text(dialog, R.id.dialog_text).visibility)

        dialog.findViewById<View>(R.id.chb_cubadebate).performClick()
        text(dialog, R.id.btn_ok).performClick()
        assertEquals("Se suscribirá al Servicio Noticioso de Cubadebate por $1.00 CUC. ¿Desea continuar?",
                text(dialog, R.id.dialog_text).text.toString())
        // The first OK only asks for confirmation. The SMS goes out on the second OK, to 8100 with
        // text "cubadebate", and the dialog closes.
        assertNull(sms.lastSentTextMessageParams)
        text(dialog, R.id.btn_ok).performClick()
        assertEquals("8100", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("cubadebate", sms.lastSentTextMessageParams.text)
        assertFalse(dialog.isShowing)
        sent(Activity.RESULT_OK)
        assertEquals(main.getString(R.string.subscribe), ShadowToast.getTextOfLatestToast())

        // Both options are ticked. The shadow keeps only the most recent message, which is the
        // sports one: "cddeporte baja" to 8000.
        val both = openDialog(R.id.nav_unsubscribe, R.id.chb_cubadebate, R.id.chb_cubadebate_dp)
        text(both, R.id.btn_ok).performClick()
        assertEquals(main.getString(R.string.mult_unsubscription), text(both, R.id.dialog_text).text.toString())
        text(both, R.id.btn_ok).performClick()
        assertEquals("8000", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("cddeporte baja", sms.lastSentTextMessageParams.text)
        // A no-service failure produces the unsubscription prefix followed by the no_service text.
        sent(SmsManager.RESULT_ERROR_NO_SERVICE)
        assertEquals(main.getString(R.string.unsubscription_cant_sent) + " " + main.getString(R.string.no_service),
                ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun outOfServiceNothingIsSentAndTheServiceStateIsShown() {
        // The flag is preset to 1 so that its drop to 0 after the attempt can be seen.
        main.getSharedPreferences("cubadebate_preferences", Context.MODE_PRIVATE).edit().putInt("subscription", 1).commit()
        TestSupport.setServiceState(ServiceState.STATE_OUT_OF_SERVICE)
        val dialog = openDialog(R.id.nav_subscribe, R.id.chb_cubadebate_dp)
        text(dialog, R.id.btn_ok).performClick()
        assertTrue(text(dialog, R.id.dialog_text).text.contains("Cubadebate Deporte por $1.00"))
        text(dialog, R.id.btn_ok).performClick()
        // With no service, confirming sends nothing and clears the flag. A dialog then explains
        // that the mobile network is unavailable.
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(0, main.getSharedPreferences("cubadebate_preferences", Context.MODE_PRIVATE).getInt("subscription", -1))
        assertEquals("Red móvil no disponible. Compruebe la disponibilidad del servicio en su dispositivo.",
                text(ShadowDialog.getLatestDialog(), R.id.dialog_content).text.toString())
    }

    @Test
    fun theMenusCommentIsSentBySmsOrTheServiceStateIsShown() {
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_comment))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.dialog_input).setText("Muy buena la aplicación")
        text(dialog, R.id.btn_download).performClick()
        assertEquals("8000", sms.lastSentTextMessageParams.destinationAddress)
        // The comment text is prefixed with "feed 1020 ", sent to 8000, and tagged with the
        // COMMENT_SENT action for its send result.
        assertEquals("feed 1020 Muy buena la aplicación", sms.lastSentTextMessageParams.text)
        assertEquals(SendBroadCastReceiver.COMMENT_SENT, shadowOf(sms.lastSentTextMessageParams.sentIntent).savedIntent.action)

        sms.clearLastSentTextMessageParams()
        // Once the radio is off, no message is sent and a toast explains why.
        TestSupport.setServiceState(ServiceState.STATE_POWER_OFF)
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_comment))
        val second = ShadowDialog.getLatestDialog()
        second.findViewById<EditText>(R.id.dialog_input).setText("Otro")
        text(second, R.id.btn_download).performClick()
        assertNull(sms.lastSentTextMessageParams)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No está activada la función para el envío de mensajes"))
    }

    @Test
    fun theSendResultToastDependsOnTheActionAndTheResultCode() {
        val receiver = SendBroadCastReceiver()
        fun toast(action: String, code: Int): String? {
            // The toast record is reset on each call, so a null result means this broadcast showed
            // no toast.
            ShadowToast.reset()
            // An ordered broadcast delivers the code as the receiver's result code, the same way a
            // real send result arrives.
            TestSupport.app.sendOrderedBroadcast(Intent(action), null, receiver, null, code, null, null)
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowToast.getTextOfLatestToast()
        }
        val s = { id: Int -> main.getString(id) }
        // The action chooses the message and the code chooses the reason. For example, SMS_SENT
        // with a generic failure gives update_cant_sent followed by generic_failure.
        assertEquals(s(R.string.update_requested), toast(SendBroadCastReceiver.SMS_SENT, Activity.RESULT_OK))
        assertEquals(s(R.string.unsubcribe), toast(SendBroadCastReceiver.SMS_SENT_UNSUB, Activity.RESULT_OK))
        assertEquals(s(R.string.update_cant_sent) + " " + s(R.string.generic_failure),
                toast(SendBroadCastReceiver.SMS_SENT, SmsManager.RESULT_ERROR_GENERIC_FAILURE))
        assertEquals(s(R.string.subscription_cant_sent) + " " + s(R.string.radio_off),
                toast(SendBroadCastReceiver.SMS_SENT_SUB, SmsManager.RESULT_ERROR_RADIO_OFF))
        // A successful comment send shows no toast, and neither does SMS_SENT with the null-PDU
        // code.
        assertNull(toast(SendBroadCastReceiver.COMMENT_SENT, Activity.RESULT_OK))
        assertNull(toast(SendBroadCastReceiver.SMS_SENT, SmsManager.RESULT_ERROR_NULL_PDU))
    }
}
