/*
 * Checks the daily housekeeping path. MainActivity schedules its alarms once, and the daily alarm
 * starts AlarmService. That service notifies of a subscription that is ending and deletes news 30
 * or more days old, together with their detail rows and comments. The date-difference helper and
 * the 30-day cut are also checked on their own. Tests run offline with a reset store, and end
 * dates are written to shared preferences as dd/M/yyyy strings.
 */
package cu.entumovil.cubadebate

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.DB.Model.RssFeedComment
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.Util.Service.AlarmService
import cu.entumovil.cubadebate.Util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** Job 12: the daily housekeeping alarm, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.setOnline(false)
    }

    /**
     * commit writes synchronously, so the date is in place before the service reads it.
     */
    private fun endsIn(preference: String, days: Int) =
            TestSupport.prefs.edit().putString(preference, SimpleDateFormat("dd/M/yyyy").format(TestSupport.daysFromNow(days))).commit()

    /**
     * created_date is set after the first save and written back with updateNews, so age is counted
     * from that date. Each news gets one detail row and one comment, which lets the tests see
     * whether deletion also removes them.
     */
    private fun storeWithDetailAndComment(title: String, createdDaysAgo: Int) {
        val news = TestSupport.storeNews(title)
        news.created_date = TestSupport.daysFromNow(-createdDaysAgo)
        DbUtil.updateNews(TestSupport.app, news)
        DbUtil.saveNewsDetail(TestSupport.app, arrayListOf(NewsDetailElement().also { it.type = 0; it.html = title; it.news = news }))
        DbUtil.saveComment(TestSupport.app, RssFeedComment().also {
            it.title = title; it.description = title; it.creator = "Ana"; it.pubDate = "Wed, 16 Dec 2026 18:40:00 +0000"; it.news = news
        })
    }

    @Test
    fun theDailyAlarmIsScheduledOnceAndItsServiceWarnsOfTheEndAndDeletesOldNews() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val alarms = shadowOf(TestSupport.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(2, alarms.scheduledAlarms.size)
        // The list is copied so its alarm objects can be compared after pause and resume. The same
        // count and the same objects show that resuming neither adds nor replaces alarms.
        val scheduled = alarms.scheduledAlarms.toList()
        controller.pause().resume()
        assertEquals(scheduled.size, alarms.scheduledAlarms.size)
        scheduled.forEachIndexed { i, alarm -> assertSame(alarm, alarms.scheduledAlarms[i]) }

        endsIn("subscription_sport_end_date", 5)
        storeWithDetailAndComment("Vieja", 31)
        storeWithDetailAndComment("Nueva", 29)
        // The daily alarm is the one repeating every INTERVAL_DAY. Sending its PendingIntent and
        // idling the looper leaves an AlarmService start request, which is then run by hand.
        val daily = scheduled.first { it.interval == AlarmManager.INTERVAL_DAY }
        daily.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val service = shadowOf(TestSupport.app).nextStartedService
        assertEquals(AlarmService::class.java.name, service.component!!.className)
        Robolectric.buildService(AlarmService::class.java, service).create().startCommand(0, 1)
        // Of the news 31 and 29 days old, only the 29-day one remains, and its detail row is kept.
        TestSupport.waitFor { DbUtil.getAllNews(TestSupport.app)!!.size == 1 }
        val news = DbUtil.getAllNews(TestSupport.app)!!.single()
        assertEquals("Nueva", news.title)
        assertEquals(listOf("Nueva"), DbUtil.getDetailByNewsId(TestSupport.app, news.id).map { it.html })
        TestSupport.waitFor { TestSupport.notifications.allNotifications.size == 1 }
        assertEquals("Cubadebate Deporte", shadowOf(TestSupport.notifications.allNotifications[0]).contentTitle)
        // The sport key yields the Deporte title; the text is matched exactly, including the two
        // spaces.
        assertEquals("Su suscripción finaliza en  5 días.", shadowOf(TestSupport.notifications.allNotifications[0]).contentText)
    }

    @Test
    fun theEndOfASubscriptionIsNotifiedOnlyFiveDaysBefore() {
        val service = Robolectric.buildService(AlarmService::class.java).create().get()
        // With no end date stored the call notifies nothing. 4 and 6 days also give nothing, so
        // the warning comes only at exactly 5 days, under the plain title for this key.
        service.checkForEndDate("subscription_end_date")
        for (days in listOf(4, 6)) {
            endsIn("subscription_end_date", days)
            service.checkForEndDate("subscription_end_date")
        }
        assertEquals(0, TestSupport.notifications.allNotifications.size)
        endsIn("subscription_end_date", 5)
        service.checkForEndDate("subscription_end_date")
        assertEquals("Cubadebate", shadowOf(TestSupport.notifications.allNotifications.single()).contentTitle)
    }

    @Test
    fun getDiferenciaRoundsUpLeftoverHoursAndMinutesButNotSeconds() {
        val start = Date(0)
        val hour = 3600000L
        // From 0 to 26 hours is one full day plus 2 leftover hours, which rounds up to 2. Half an
        // hour left over also rounds up, 45 seconds do not, and minus 36 hours gives -1.
        assertEquals(2, Util.getDiferencia(start, Date(26 * hour)))
        assertEquals(2, Util.getDiferencia(start, Date(24 * hour + 30 * 60000)))
        assertEquals(1, Util.getDiferencia(start, Date(24 * hour + 45000)))
        assertEquals(-1, Util.getDiferencia(start, Date(-36 * hour)))
    }

    @Test
    fun deleteNewsOlderCutsAt30DaysWithTheirDetailsAndComments() {
        storeWithDetailAndComment("Hace 30 días", 30)
        storeWithDetailAndComment("Hace 29 días", 29)
        // Read before the deletion so that its id can be used afterwards to check that its detail
        // rows and comments went too.
        val old = DbUtil.getAllNews(TestSupport.app)!!.first { it.title == "Hace 30 días" }
        DbUtil.deleteNewsOlder(TestSupport.app)
        assertEquals(listOf("Hace 29 días"), DbUtil.getAllNews(TestSupport.app)!!.map { it.title })
        assertEquals(0, DbUtil.getDetailByNewsId(TestSupport.app, old.id).size)
        assertEquals(0, DbUtil.getCommentsByNewsId(TestSupport.app, old.id!!)!!.size)
        val kept = DbUtil.getAllNews(TestSupport.app)!!.single()
        // The kept news still has its comment, so only the deleted news' comments are removed.
        assertEquals(1, DbUtil.getCommentsByNewsId(TestSupport.app, kept.id!!)!!.size)
    }
}
