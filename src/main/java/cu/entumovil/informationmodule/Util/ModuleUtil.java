/*
 * Builds the module's dialogs on one shared layout. A helper creates a dialog with no title bar,
 * sets Roboto fonts from the app's assets on its title and body, and makes the cancel button
 * dismiss it. The two entry points then customize that dialog. The about dialog reads the public
 * static fields, which the app must set first, to color the title, place the logo and highlight
 * one word of the description. The comment dialog sends the typed text by SMS, with the comment
 * tag in front, when the module reports a mobile network; otherwise it shows the service state in
 * a toast.
 */
package cu.entumovil.informationmodule.Util;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cu.entumovil.informationmodule.R;

/**
 * Utilidades del módulo de información: fuentes, diálogo "Acerca de" y envío de comentarios por SMS.
 */
public class ModuleUtil {

    /**
     * Etiqueta que precede al texto de cada comentario enviado por SMS.
     */
    public static String FREE_COMMENT_TAG = "";

    /**
     * Valores del diálogo "Acerca de", fijados por la aplicación antes de llamar a showAbout.
     */
    public static String appNameLocal = "";
    /**
     * These two are color resource ids, not color values: showAbout resolves both through
     * getResources().getColor, so each must name an existing color resource.
     */
    public static int appNameColorLocal;
    public static int descriptionWordTextColorLocal;
    public static String copyRightTextCreationYearLocal = "";
    /**
     * Drawable resource id drawn to the left of the about title; 0 puts no drawable there.
     */
    public static int logo;

    /**
     * Creates a new Typeface from the assets folder on every call; path is relative to assets, as
     * in fonts/Roboto-Light.ttf.
     */
    public static Typeface getTypefaceRoboto(Context context, String path) {
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    /**
     * The shared layout must hold dialog_title, dialog_content and btn_cancel, and, for the
     * callers, btn_download and dialog_input. Callers look views up again on the returned dialog
     * and may hide or relabel them.
     */
    private static Dialog createDialog(Activity activity, String title) {
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.module_dialog_layout);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(getTypefaceRoboto(activity, "fonts/Roboto-Bold.ttf"));
        dialogTitle.setText(title);
        ((TextView) dialog.findViewById(R.id.dialog_content)).setTypeface(getTypefaceRoboto(activity, "fonts/Roboto-Light.ttf"));
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    public static void showAbout(Activity activity) {
        Dialog dialog = createDialog(activity, appNameLocal);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        dialogTitle.setTextColor(activity.getResources().getColor(appNameColorLocal));
        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(logo, 0, 0, 0);
        String word = "noticias";
        String description = "Lea las " + word + " de " + appNameLocal + " y reciba sus titulares por SMS.";
        SpannableString content = new SpannableString(description + "\n\n© " + copyRightTextCreationYearLocal + " " + appNameLocal);
        int start = description.indexOf(word);
        content.setSpan(new ForegroundColorSpan(activity.getResources().getColor(descriptionWordTextColorLocal)),
                start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) dialog.findViewById(R.id.dialog_content)).setText(content);
        // The about dialog offers no cancel choice; its remaining button only closes it.
        dialog.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_download).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Envía el comentario escrito por SMS al número del servicio, precedido de FREE_COMMENT_TAG.
     * Sin red móvil no se envía nada y se muestra el estado del servicio.
     */
    public static void showSendComment(Activity activity) {
        Dialog dialog = createDialog(activity, "Enviar comentario");
        ((TextView) dialog.findViewById(R.id.dialog_content)).setText("Escriba su comentario:");
        EditText input = (EditText) dialog.findViewById(R.id.dialog_input);
        input.setVisibility(View.VISIBLE);
        TextView btnSend = (TextView) dialog.findViewById(R.id.btn_download);
        btnSend.setText("Enviar");
        btnSend.setOnClickListener(v -> {
            // Trimmed so that a comment of only spaces counts as empty. An empty comment returns
            // without dismissing, which leaves the dialog open for typing.
            String comment = input.getText().toString().trim();
            if (comment.isEmpty())
                return;
            // The flag is read when the button is clicked, not when the dialog was opened.
            if (ModuleApplication.movilNetworkAvailable) {
                // With request code 0 and FLAG_ONE_SHOT, the broadcast with action
                // packageName.COMMENT_SENT reports the send result once. No delivery report is
                // requested, hence the null after it.
                PendingIntent sent = PendingIntent.getBroadcast(activity, 0,
                        new Intent(activity.getPackageName() + ".COMMENT_SENT"), PendingIntent.FLAG_ONE_SHOT);
                // The body is FREE_COMMENT_TAG, a space, then the comment; the destination number
                // comes from the incoming_free_number string resource.
                SmsManager.getDefault().sendTextMessage(activity.getString(R.string.incoming_free_number), null,
                        FREE_COMMENT_TAG + " " + comment, sent, null);
            } else {
                Toast.makeText(activity, ModuleApplication.serviceState, Toast.LENGTH_LONG).show();
            }
            // Reached on both branches, so the dialog closes whether the SMS went out or the toast
            // was shown.
            dialog.dismiss();
        });
        dialog.show();
    }
}
