/*
 * Feeds text messages through TestSupport.receiveSms, and once straight into SmsParser, to check
 * what each sender causes. Headlines become stored news, and notifications and the unread count
 * are raised. Subscription replies record flags and end dates in the preferences and open reply
 * dialogs. The sender picks the path: "Cubadebate" stores plain headlines, "cddeporte" stores
 * sports news, and "8100" or "8000" are treated as service replies. MainActivity is open first
 * where a test checks its drawer rows or dialogs, so changes must reach an already running screen.
 */
package cu.entumovil.cubadebate

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Fragments.PlaceholderFragment
import cu.entumovil.cubadebate.Util.SmsParser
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
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** Jobs 10, 11 and 17: headlines and subscription replies by SMS, the unread count and the badge. */
@RunWith(RobolectricTestRunner::class)
class SmsReceiveTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.setOnline(false)
    }

    /**
     * The activity is built through its whole start, so it is showing when messages arrive and can
     * host the reply dialogs.
     */
    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * This reads the body text of whichever dialog was shown last.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_text).text.toString()

    @Test
    fun headlinesBySmsAreSavedNotifiedListedAndShowTheUnsubscribeRow() {
        val main = openMain()
        assertEquals(View.GONE, main.findViewById<View>(R.id.nav_unsubscribe)!!.visibility)
        // Only the lines starting with a dash become titles. The header line is not stored, which
        // the two-title assertion below confirms.
        TestSupport.receiveSms("Cubadebate", "Titulares de hoy:\n-Aprobado el presupuesto\n-Nueva ley de pesca")
        val stored = DbUtil.getAllNews(TestSupport.app)!!
        // Both sides are sorted because the order in which the news are stored is not part of the
        // check.
        assertEquals(listOf("Aprobado el presupuesto", "Nueva ley de pesca").sorted(), stored.map { it.title!! }.sorted())
        assertTrue(stored.all { it.source == 0 && it.category == null })
        // The headlines page is found by its CATEGORY argument. Its adapter must already hold both
        // rows without the screen being reopened.
        val headlines = main.supportFragmentManager.fragments.filterIsInstance<PlaceholderFragment>()
                .first { it.arguments!!.getString(PlaceholderFragment.CATEGORY) == "" }
        assertEquals(2, headlines.newsAdapter.itemCount)
        assertEquals("Tiene 2 titulares nuevos.", shadowOf(TestSupport.notifications.allNotifications[0]).contentText)
        // Receiving headlines sets the subscription flag to 1, and that makes the unsubscribe row
        // visible.
        assertEquals(1, TestSupport.prefs.getInt("subscription", 0))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nav_unsubscribe)!!.visibility)

        // Messages from "cddeporte" get category "Deportes" and set the separate
        // subscription_sport flag.
        TestSupport.receiveSms("cddeporte", "-Cuba gana en béisbol")
        assertEquals("Deportes", DbUtil.getAllNews(TestSupport.app)!!.first { it.title == "Cuba gana en béisbol" }.category)
        assertEquals(1, TestSupport.prefs.getInt("subscription_sport", 0))

        // Calling the parser directly with sender "Cubadebate" gives source 0, the same as the
        // receiver path.
        SmsParser("-Nuevo horario de ómnibus", Date(), "Cubadebate").processMessage()
        assertEquals(0, DbUtil.getAllNews(TestSupport.app)!!.first { it.title == "Nuevo horario de ómnibus" }.source)
    }

    @Test
    fun subscriptionRepliesStoreTheEndDateAndShowTheirDialogs() {
        val main = openMain()
        val tomorrow = TestSupport.daysFromNow(1)
        val dayMonth = SimpleDateFormat("dd/M").format(tomorrow)
        // The reply carries only day and month. It is stored as dd/M/yyyy with the year added, and
        // the dialog shows a reworded text.
        TestSupport.receiveSms("8100", "Usted se ha suscrito al servicio noticioso de Cubadebate. Vigente hasta $dayMonth.")
        assertEquals(SimpleDateFormat("dd/M/yyyy").format(tomorrow), TestSupport.prefs.getString("subscription_end_date", null))
        assertEquals(1, TestSupport.prefs.getInt("subscription", 0))
        assertEquals("Usted se ha suscrito al servicio Noticioso de Cubadebate. Su servicio estará activo hasta el $dayMonth.", dialogText())
        val first = ShadowDialog.getLatestDialog()

        // While the first reply dialog is still showing, a second reply opens no new dialog.
        TestSupport.receiveSms("8000", "Su suscripción al servicio noticioso de Cubadebate Deporte ha sido cancelada.")
        assertEquals(first, ShadowDialog.getLatestDialog())
        // The first OK reveals the queued second reply in dialog_text_2, and the second OK closes
        // the dialog.
        first.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals("Su suscripción al Servicio Noticioso de Cubadebate Deporte ha sido cancelada.",
                first.findViewById<TextView>(R.id.dialog_text_2).text.toString())
        first.findViewById<View>(R.id.btn_ok).performClick()
        assertFalse(first.isShowing)
        // Cancelling the sports service clears only its flag. The general subscription and the
        // unsubscribe row stay.
        assertEquals(0, TestSupport.prefs.getInt("subscription_sport", -1))
        assertEquals(1, TestSupport.prefs.getInt("subscription", 0))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nav_unsubscribe)!!.visibility)

        TestSupport.receiveSms("8000", "Su suscripción al servicio noticioso de Cubadebate ha sido cancelada.")
        // Cancelling the general service removes its end date and hides the unsubscribe row.
        assertNull(TestSupport.prefs.getString("subscription_end_date", null))
        assertEquals(View.GONE, main.findViewById<View>(R.id.nav_unsubscribe)!!.visibility)
        assertEquals("Su suscripción al Servicio Noticioso de Cubadebate ha sido cancelada.", dialogText())
    }

    @Test
    fun repliesTellRenewalFromSubscriptionMoveAPastDateToNextYearAndKnowTheirService() {
        openMain()
        val yesterday = TestSupport.daysFromNow(-1)
        val dayMonth = SimpleDateFormat("dd/M").format(yesterday)
        // The renewal names a day and month that have already passed this year, so the code stores
        // that date in the following year. It is stored under the sports key and leaves the
        // general end date unset.
        TestSupport.receiveSms("8100", "Su suscripción al servicio noticioso de Cubadebate Deporte ha sido renovada hasta $dayMonth.")
        val nextYear = Calendar.getInstance().also { it.time = yesterday; it.add(Calendar.YEAR, 1) }.time
        assertEquals(SimpleDateFormat("dd/M/yyyy").format(nextYear), TestSupport.prefs.getString("subscription_sport_end_date", null))
        assertNull(TestSupport.prefs.getString("subscription_end_date", null))
        // The renewal dialog repeats the reply and appends the price.
        assertEquals("Su suscripción al servicio noticioso de Cubadebate Deporte ha sido renovada hasta $dayMonth. Precio \$1.00", dialogText())
        ShadowDialog.getLatestDialog().dismiss()

        TestSupport.receiveSms("8000", "La suscripción al servicio noticioso de Cubadebate Deporte no existe.")
        assertEquals("Usted no está suscrito al Servicio Noticioso de Cubadebate Deporte.", dialogText())
        ShadowDialog.getLatestDialog().dismiss()

        // An expiry reply is shown as a notification titled "Cubadebate" rather than as a dialog.
        TestSupport.receiveSms("8100", "Su suscripción al servicio noticioso de Cubadebate acaba de expirar.")
        val expired = shadowOf(TestSupport.notifications.allNotifications.last())
        assertEquals("Cubadebate", expired.contentTitle)
        assertEquals("Su suscripción acaba de expirar.", expired.contentText)
    }

    @Test
    fun everyCountedNotificationRaisesTheUnreadCountAndBadgeAndTheMainScreenClearsThem() {
        // A fake home launcher is registered that also resolves the badge action, together with
        // the MainActivity component, so that badge broadcasts have a launcher to go to.
        val launcher = ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = "launcher"; a.name = "Home" } }
        shadowOf(TestSupport.app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher)
        shadowOf(TestSupport.app.packageManager).addResolveInfoForIntent(Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher)
        shadowOf(TestSupport.app.packageManager).addActivityIfNotPresent(ComponentName(TestSupport.app, MainActivity::class.java))
        // This reads badge_count from the latest BADGE_COUNT_UPDATE broadcast. It returns -1 if
        // that extra is missing.
        val badge = { shadowOf(TestSupport.app).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.getIntExtra("badge_count", -1) }

        TestSupport.receiveSms("Cubadebate", "-Uno\n-Dos")
        TestSupport.receiveSms("Cubadebate", "-Tres")
        // Two messages carry three headlines, so the count follows headlines while only two
        // notifications are posted. The key is used exactly as the app writes it.
        assertEquals(3, TestSupport.prefs.getInt("cubadebate_message_unread ", 0))
        assertEquals(3, badge())
        assertEquals(2, TestSupport.notifications.allNotifications.size)

        // Opening the main screen sets the count to 0, sends a badge of 0 and removes the
        // notifications.
        openMain()
        assertEquals(0, TestSupport.prefs.getInt("cubadebate_message_unread ", -1))
        assertEquals(0, badge())
        assertEquals(0, TestSupport.notifications.allNotifications.size)
    }
}
