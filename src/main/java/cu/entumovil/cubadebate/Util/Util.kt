/*
 * Static helpers for the app: a whole-day count between two dates, a network check, several
 * dialogs, SMS subscription messages, notifications with an unread badge count, and a widget
 * refresh broadcast. Everything sits in the companion object, so callers use Util.method without
 * an instance. The helpers call each other: the subscription dialog sends through sendSms, which
 * falls back to showInfoDialog when the mobile network flag is off, and both subscription dialogs
 * swap views with changeViewLayout. showNotification and resetNewsCount share the MESSAGE_UNREAD
 * preference and the launcher badge; the first adds to them and the second zeroes them. The
 * dialog, about and comment helpers also write process-wide state in CubadebateApplication or
 * ModuleUtil.
 */
package cu.entumovil.cubadebate.Util

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.CountDownTimer
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.telephony.SmsManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.Receiver.SendBroadCastReceiver
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Activities.SplashActivity
import cu.entumovil.cubadebate.UI.TitularWidget.WidgetProvider
import cu.entumovil.informationmodule.Util.ModuleUtil

import java.util.Date
import java.util.UUID

import me.leolin.shortcutbadger.ShortcutBadger

class Util {
    companion object {
        /**
         * Returns whole days from fechaInicial to fechaFinal, rounded up when any hours or minutes
         * are left over; leftover seconds alone never add a day. Apart from the rounding tests,
         * the hour, minute and second breakdown is only logged.
         */
        fun getDiferencia(fechaInicial: Date, fechaFinal: Date): Long {
            val difValue = fechaFinal.getTime() - fechaInicial.getTime()
            val minInMillis = (1 * 60).toLong() * 1000L
            val hourInMillis = (1 * 60 * 60).toLong() * 1000L
            val dayInMillis = 24L * 60 * 60 * 1000L
            // Long division truncates toward zero, so when fechaFinal is earlier the day count is
            // zero or negative and the negative remainders never pass the > 0 tests below.
            // Example: -36 hours gives -1 day, a remainder of -12 hours, and a result of -1.
            val elapsedDays = difValue / dayInMillis
            Log.e("alarm","days "+elapsedDays)
            var presumedDays=  elapsedDays
            val elapsedHours = difValue % dayInMillis
            val hours = elapsedHours / hourInMillis
            Log.e("alarm","hours "+hours)
            // Example: 2 days 3 hours gives elapsedDays 2 and hours 3, so the result is 3.
            if(hours>0){
                presumedDays+=1
            }
            val elapsedMin = elapsedHours % hourInMillis
            val min = elapsedMin / minInMillis
            // The minute round-up runs only when the hour test above added nothing, so at most one
            // day is added. Example: 1 day 0 hours 30 minutes gives 2, while 1 day 0 hours 0
            // minutes 45 seconds stays 1.
            if(hours.toInt()==0 && min>0){
                presumedDays+=1
            }
            Log.e("alarm","minutes "+min)
            val elapsedSeg = elapsedMin % minInMillis
            val seg = elapsedSeg / 1000L
            Log.e("alarm","seconds "+seg)
            return presumedDays
        }

        /**
         * CONNECTING counts the same as CONNECTED, for both mobile and Wi-Fi. No other network
         * type is checked, and a type the device lacks counts as not connected.
         */
        fun checkConnection(context: Context): Boolean {
            val netInfo = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            return if (netInfo.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.getState() == android.net.NetworkInfo.State.CONNECTED || netInfo
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    ?.getState() == android.net.NetworkInfo.State.CONNECTING || netInfo.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.getState() == android.net.NetworkInfo.State.CONNECTED || netInfo.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI)?.getState() == android.net.NetworkInfo.State.CONNECTING){
                true
            } else {
                false
            }
        }

        /**
         * sizeSelected is a child index in the radio group, not a view id, while the listener
         * hands setTextSize the view id of the checked button. The initial button is checked
         * before the listener is attached, so the preselection does not call setTextSize.
         */
        fun showTextSizeDialog(context: Context, sizeSelected: Int) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_text_size)
            // The window attributes object is changed in place to centre the dialog and stretch it
            // to the full width.
            val lp = dialog.getWindow()!!.getAttributes()
            lp.gravity = Gravity.CENTER
            lp.width = ViewGroup.LayoutParams.FILL_PARENT
            dialog.setCanceledOnTouchOutside(true)
            val radioGroup = dialog.findViewById(R.id.text_size_radio_group) as RadioGroup
            val radioButton = radioGroup.getChildAt(sizeSelected)
            radioGroup.check(radioButton.id)
            radioGroup.setOnCheckedChangeListener { group, checkedId ->
                CubadebateApplication.setTextSize(checkedId)
            }
            dialog.show()
        }

        /**
         * Swaps two views with a slide: direction "DER" uses in_left and out_rigth, and any other
         * string uses in_right and out_left. The outgoing view starts its exit animation and is
         * set GONE, then the incoming view is made VISIBLE and starts its entry animation.
         */
        internal fun changeViewLayout(layoutPutOff: View, layoutPutOn: View, direction: String, context: Context) {
            val inTransition: Int
            val outTransition: Int
            if (direction == "DER") {
                inTransition = R.anim.in_left
                outTransition = R.anim.out_rigth
            } else {
                inTransition = R.anim.in_right
                outTransition = R.anim.out_left
            }
            layoutPutOff.startAnimation(AnimationUtils.loadAnimation(context, outTransition))
            layoutPutOff.visibility = View.GONE
            layoutPutOn.visibility = View.VISIBLE
            layoutPutOn.startAnimation(AnimationUtils.loadAnimation(context, inTransition))
        }

        /**
         * Sends one text message when CubadebateApplication.movilNetworkAvailable is set. The
         * intent argument is the broadcast action fired once sending finishes, and delivery fires
         * SMS_DELIVERED. Without the mobile network flag no message goes out: the subscription is
         * cleared and the user sees serviceStateText.
         */
        fun sendSms(context: Context, number: String, message: String, intent: String, subscription: Boolean = false) {
            if (CubadebateApplication.movilNetworkAvailable) {
                // Both PendingIntents use request code 100 but carry different actions, so they
                // stay distinct; FLAG_ONE_SHOT lets each fire once.
                val PIFinalizado = PendingIntent.getBroadcast(context, 100, Intent("SMS_DELIVERED"), PendingIntent.FLAG_ONE_SHOT)
                val PIEnviado = PendingIntent.getBroadcast(context, 100, Intent(intent), PendingIntent.FLAG_ONE_SHOT)
                SmsManager.getDefault().sendTextMessage(number, null, message, PIEnviado, PIFinalizado)
            } else {
                // The in-memory flag and the stored SUSCRIPTION value are both reset so the two
                // agree; commit writes synchronously before the dialog appears.
                CubadebateApplication.hasSubcription = false
                val preferences = context.getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putInt(CubadebateApplication.SUSCRIPTION, 0)
                editor.commit()
                showInfoDialog(context, CubadebateApplication.serviceStateText, false)
            }
        }

        /**
         * Shows textDialog in the shared module dialog with only the accept button. With
         * closeActivity true the accept button is hidden and the context is finished after two
         * seconds, so it must then be an Activity for the cast in onFinish.
         */
        fun showInfoDialog(context: Context, textDialog: String, closeActivity: Boolean) {
            val dialog = Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.module_dialog_layout);
            //Titulo del dialogo
            val dialogTitle = dialog.findViewById(R.id.dialog_title) as TextView;
            dialogTitle.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
            dialogTitle.setVisibility(View.GONE)
            //Boton Aceptar
            val btnDownload = dialog.findViewById(R.id.btn_download) as TextView;
            btnDownload.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
            btnDownload.text = "Aceptar";
            if (closeActivity)
                btnDownload.visibility = View.GONE
            //Boton Cancelar
            val btnCancel = dialog.findViewById(R.id.btn_cancel) as TextView;
            btnCancel.visibility = View.GONE;
            btnCancel.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
            //Texto del dialogo
            val dialogContent = dialog.findViewById(R.id.dialog_content) as TextView;
            dialogContent.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
            dialogContent.text = textDialog;
            val window = dialog.getWindow();
            val wlp = window!!.getAttributes();
            // Sets the system dialog animation on the window attributes.
            wlp.windowAnimations = android.R.style.Animation_Dialog;
            btnDownload.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // When the dialog is shown from SplashActivity, accepting also calls
                    // callNextActivity(1000) before the dialog closes.
                    if (context is SplashActivity) {
                        context.callNextActivity(1000)
                    }
                    dialog.dismiss()
                }
            })
            if (closeActivity) {
                // Cierra la actividad a los dos segundos
                val handler = object : CountDownTimer(2000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        (context as Activity).finish()
                        dialog.dismiss()
                    }
                }
                handler.start()
            }
            dialog.show();
        }

        /**
         * Posts a notification that opens MainActivity on top of its parent stack when tapped and
         * cancels itself on tap. A number other than -1 is added to the stored unread count, and
         * the launcher badge is set to the new total.
         */
        fun showNotification(context: Context, contentText: String, smallIcon: Int, number: Int, notificationType: Int = CubadebateApplication.NOTIFICATION_ID_RSS, contentTitle: String = "Cubadebate") {
            val mBuilder = android.support.v4.app.NotificationCompat.Builder(context)
            mBuilder.setContentText(contentText).setContentTitle(contentTitle)
            mBuilder.setSmallIcon(smallIcon)
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.toolbar_logo))

            val resultIntent = Intent(context, MainActivity::class.java)

            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(MainActivity::class.java)
            stackBuilder.addNextIntent(resultIntent)
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification posted here shares
            // one PendingIntent, updated with the latest intent.
            mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
            mBuilder.setAutoCancel(true)
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id is the hash of a fresh random UUID, so each call posts a new notification
            // instead of replacing an earlier one.
            val random = UUID.randomUUID()
            mNotificationManager.notify(random.toString().hashCode(), mBuilder.build())
            // Example: a stored unread count of 3 and a number of 2 store 5 and badge 5. The badge
            // is removed before the new total is applied.
            if (number != -1) {
                val preferences = context.getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE)
                val editor = preferences.edit()
                var value = preferences.getInt(CubadebateApplication.MESSAGE_UNREAD, 0)
                value = value + number
                editor.putInt(CubadebateApplication.MESSAGE_UNREAD, value)
                editor.commit()

                ShortcutBadger.removeCount(context)
                ShortcutBadger.applyCount(context, value)
            }
        }

        /**
         * Two-step subscribe or unsubscribe dialog. An option equal to MainActivity.SUBCRIBE picks
         * the subscription text and number, and any other value picks the unsubscription ones. The
         * first OK with at least one box checked shows a confirmation text; the second OK sends
         * one SMS per checked box and closes the dialog.
         */
        fun showSubscriptionDialog(context: Context, title: String, option: Int) {
            val text: String
            val number: String
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_subscription)
            //Titulo del dialogo
            val dialogTitle = dialog.findViewById(R.id.dialog_title) as TextView
            dialogTitle.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Bold.ttf")
            dialogTitle.text = title
            //Texto del dialogo
            val dialogText = dialog.findViewById(R.id.dialog_text) as TextView
            dialogText.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf")
            //Layout para cambiar el texto del dialogo
            val layout = dialog.findViewById(R.id.contain_subs_option) as LinearLayout
            //Textos de embuden o desembuden
            if (option == MainActivity.SUBCRIBE) {
                text = context.resources.getString(R.string.single_subscription)
                number = context.resources.getString(R.string.subscribe_free_number)
            } else {
                text = context.resources.getString(R.string.single_unsubscription)
                number = context.resources.getString(R.string.incoming_free_number)
            }
            //Casilla del Cubadebate
            val cubadebate = dialog.findViewById(R.id.chb_cubadebate) as CheckBox
            cubadebate.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Regular.ttf")
            //Casilla del cubadebate sportivo en caso de ser necesario
            val cubadebateDeporte = dialog.findViewById(R.id.chb_cubadebate_dp) as CheckBox
            cubadebateDeporte.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Regular.ttf")
            //Booleano para verificar cuales cubadebates se selecionaron
            var isCheckedCubadebate = false
            var isCheckedCubadebateDeporte = false
            // initial counts the OK presses that built the confirmation: 0 means the next valid OK
            // builds it, and any other value means the next OK sends.
            var initial = 0
            //Verifica que cubadebates se selecionaron
            cubadebate.setOnCheckedChangeListener { buttonView, isChecked -> isCheckedCubadebate = isChecked }
            //Verifica que cubadebates se selecionaron
            cubadebateDeporte.setOnCheckedChangeListener { buttonView, isChecked -> isCheckedCubadebateDeporte = isChecked }
            //Boton Cancelar
            val btnCancel = dialog.findViewById(R.id.btn_cancel) as TextView
            btnCancel.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Regular.ttf")
            //Acciones al cancelar
            btnCancel.setOnClickListener { dialog.dismiss() }
            //Boton Ok
            val btnOk = dialog.findViewById(R.id.btn_ok) as TextView
            btnOk.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Regular.ttf")

            // finalText starts as the template with @selection and @price placeholders; it is
            // filled only once because the initial counter guards the filling branch.
            var finalText = text

            btnOk.setOnClickListener {
                // With neither box checked, OK does nothing and the dialog stays open at the same
                // step.
                if (!isCheckedCubadebate && !isCheckedCubadebateDeporte) {
                } else {
                    if (initial == 0) {
                        // The title is tinted white and squeezed to a height of 1 so it no longer
                        // shows above the confirmation text.
                        dialogTitle.setTextColor(context.resources.getColor(R.color.md_white_1000));
                        dialogTitle.getLayoutParams().height = 1;
                        dialogTitle.requestLayout();
                        // Example: subscribing with both boxes checked replaces @selection with "y
                        // Cubadebate Deporte " and @price with "2.00", while a single box uses a
                        // price of "1.00". The three checks exclude each other, and the case with
                        // no box checked never reaches this point.
                        if (option == MainActivity.SUBCRIBE) {
                            if (isCheckedCubadebate && !isCheckedCubadebateDeporte) {
                                finalText = finalText.replace("@selection", "");
                                finalText = finalText.replace("@price", "1.00");
                            }
                            if (!isCheckedCubadebate && isCheckedCubadebateDeporte) {
                                finalText = finalText.replace("@selection", "Deporte ");
                                finalText = finalText.replace("@price", "1.00");
                            }
                            if (isCheckedCubadebate && isCheckedCubadebateDeporte) {
                                finalText = finalText.replace("@selection", "y Cubadebate Deporte ");
                                finalText = finalText.replace("@price", "2.00");
                            }
                        } else {
                            if (isCheckedCubadebate && !isCheckedCubadebateDeporte) {
                                finalText = finalText.replace("@selection", "");
                            }
                            if (!isCheckedCubadebate && isCheckedCubadebateDeporte) {
                                finalText = finalText.replace("@selection", " Deporte");
                            }
                            // For unsubscribing from both, the whole template is replaced by
                            // mult_unsubscription instead of filling the placeholders.
                            if (isCheckedCubadebate && isCheckedCubadebateDeporte) {
                                finalText = context.resources.getString(R.string.mult_unsubscription)
                            }
                        }
                        dialogText.text = finalText
                        // Slides the option layout out and the confirmation text in.
                        changeViewLayout(layout, dialogText, "DER", context)
                        initial++
                    } else {
                        // The unsubscription messages are the same keys with " baja" appended.
                        val key: String
                        val cdeporteKey: String
                        if (option == MainActivity.SUBCRIBE) {
                            key = context.getString(R.string.cubadebate_key)
                            cdeporteKey = context.getString(R.string.cdeporte)
                        } else {
                            key = context.getString(R.string.cubadebate_key) + " baja"
                            cdeporteKey = context.getString(R.string.cdeporte) + " baja"
                        }
                        //Enviar mensajes de suscripcion/desuscripcion
                        val action: String
                        // The sent broadcast action differs for subscribing and unsubscribing, so
                        // the two outcomes arrive as separate actions.
                        if (option == MainActivity.SUBCRIBE)
                            action = SendBroadCastReceiver.SMS_SENT_SUB
                        else
                            action = SendBroadCastReceiver.SMS_SENT_UNSUB
                        // The checkbox states are read at this second press, and each checked box
                        // sends its own SMS to the same number. If the mobile network flag is off,
                        // sendSms shows the service dialog instead.
                        if (isCheckedCubadebate)
                            sendSms(context, number, key, action)
                        if (isCheckedCubadebateDeporte)
                            sendSms(context, number, cdeporteKey, action)
                        dialog.dismiss()
                    }
                }
            }
            dialog.show()
        }

        /**
         * Shows messageText in a dialog that the back key and outside touches cannot close, and
         * raises CubadebateApplication.showingDialog while it is open. If text is queued in
         * subsMessageText, OK shows it in a second text view instead of closing.
         */
        fun showInfoDialogSubs(context: Context?, messageText: String) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_info)
            val window = dialog.window
            val wlp = window!!.attributes
            wlp.windowAnimations = android.R.style.Animation_Dialog
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            //Texto del dialogo
            val dialogText = dialog.findViewById(R.id.dialog_text) as TextView
            dialogText.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf")
            val dialogText2 = dialog.findViewById(R.id.dialog_text_2) as TextView
            dialogText2.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf")
            //El texto
            dialogText.text = messageText
            //Boton Cancelar
            val btnCancel = dialog.findViewById(R.id.btn_cancel) as TextView
            btnCancel.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Regular.ttf")
            btnCancel.setOnClickListener { dialog.dismiss() }
            btnCancel.visibility = View.GONE
            //Boton Ok
            val btnOk = dialog.findViewById(R.id.btn_ok) as TextView
            btnOk.typeface = ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Regular.ttf")
            btnOk.setOnClickListener {
                // The flag drops on every OK press, including the one that keeps the dialog open
                // to show the queued text.
                CubadebateApplication.showingDialog = false
                // An empty queue closes the dialog. Otherwise the queued text is shown once and
                // cleared, so the next OK closes the dialog unless more text has arrived.
                if (CubadebateApplication.subsMessageText.length == 0)
                    dialog.dismiss()
                else {
                    dialogText2.text = CubadebateApplication.subsMessageText
                    CubadebateApplication.subsMessageText = ""
                    // context is nullable here; without it the queued text is set but the two
                    // views are not swapped.
                    if (context != null) {
                        changeViewLayout(dialogText, dialogText2, "DER", context)
                    }
                }
            }
            dialog.setOnDismissListener { dialog ->
                CubadebateApplication.showingDialog = false
            }
            dialog.show()
            // The flag is set after show, and the dismiss listener clears it on any close.
            CubadebateApplication.showingDialog = true
        }

        /**
         * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to WidgetProvider that carries the
         * ids of all its placed widgets, so its update handler receives every widget id.
         */
        fun updateWidget(context: Context) {
            val intent = Intent(context, WidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, WidgetProvider::class.java)))
            context.sendBroadcast(intent)
        }

        /**
         * Undoes showNotification's bookkeeping: it clears the launcher badge, stores an unread
         * count of 0 and cancels every notification this app has posted, not only news ones.
         */
        fun resetNewsCount(context: Context) {

            ShortcutBadger.removeCount(context)
            val preferences = context.getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putInt(CubadebateApplication.MESSAGE_UNREAD, 0)
            editor.commit()
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancelAll()
        }

        /**
         * Asks the user to confirm closing. Accepting dismisses the dialog before finishing the
         * activity, and cancel only dismisses it.
         */
        fun showCloseDialog(context: Activity) {
            val dialog = Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.module_dialog_layout);
            //Titulo del dialogo
            val dialogTitle = dialog.findViewById(R.id.dialog_title) as TextView;
            dialogTitle.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
            dialogTitle.setVisibility(View.GONE)
            //Boton Ok
            val btnDownload = dialog.findViewById(R.id.btn_download) as TextView;
            btnDownload.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
            btnDownload.text = "Aceptar";
            //Boton Cancelar
            val btnCancel = dialog.findViewById(R.id.btn_cancel) as TextView;
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
            //Texto del dialogo
            val dialogContent = dialog.findViewById(R.id.dialog_content) as TextView;
            dialogContent.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
            dialogContent.text = context.getString(R.string.closeQuestion)
            val window = dialog.getWindow();
            val wlp = window!!.getAttributes();
            wlp.windowAnimations = android.R.style.Animation_Dialog;
            btnCancel.setOnClickListener { dialog.dismiss() }
            btnDownload.setOnClickListener {
                dialog.dismiss()
                context.finish()
            }
            dialog.show()
        }

        /**
         * Sets ModuleUtil's shared comment tag and then opens its send-comment screen; the tag
         * stays in that static field after this call.
         */
        fun sendComment(activity: Activity) {
            ModuleUtil.FREE_COMMENT_TAG = "feed 1020"
            ModuleUtil.showSendComment(activity)
        }

        /**
         * Fills ModuleUtil's static about-screen fields with this app's name, colours, logo and
         * creation year before calling showAbout; those fields keep these values afterwards.
         */
        fun showAbout(activity: Activity) {
            ModuleUtil.appNameColorLocal = R.color.primary
            ModuleUtil.appNameLocal = activity.resources.getString(R.string.app_name)
            ModuleUtil.descriptionWordTextColorLocal = R.color.accent
            ModuleUtil.copyRightTextCreationYearLocal = "2018"
            ModuleUtil.logo = R.drawable.toolbar_logo
            ModuleUtil.showAbout(activity);
        }
    }
}
