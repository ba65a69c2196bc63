/*
 * Drives two background paths under Robolectric. The first is a news-alarm broadcast that should
 * start the news service. The second is connectivity broadcasts that should toggle the
 * no-connection bar and retry the fetches of screens that are open. Robolectric only records
 * requests to start services, so a helper takes the recorded intent and runs the service by hand.
 * State is reset before each test, and online or offline status is switched through the shared
 * test support between broadcasts, so each assertion reads what the preceding broadcast set off.
 */
package cu.entumovil.cubadebate

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Activities.NewsDetailActivity
import cu.entumovil.cubadebate.Util.Service.NewsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 13 and 14: the periodic news check, and the reaction to network changes. */
@RunWith(RobolectricTestRunner::class)
class BackgroundNewsTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        // The value is discarded; the property is read only for what its getter prepares before
        // each test.
        TestSupport.site
    }

    /**
     * The receiver runs once the main looper idles. nextStartedService then takes the recorded
     * start request off the queue, so a later call returns the next request or null. create and
     * startCommand with start id 1 play the system's part in running the service.
     */
    private fun newsAlarm(): Intent {
        TestSupport.app.sendBroadcast(Intent("cu.entumovil.cubadebate.alarm.news"))
        shadowOf(Looper.getMainLooper()).idle()
        val service = shadowOf(TestSupport.app).nextStartedService
        assertEquals(NewsService::class.java.name, service.component!!.className)
        Robolectric.buildService(NewsService::class.java, service).create().startCommand(0, 1)
        return service
    }

    @Test
    fun theNewsAlarmRunsNewsServiceWhichFetchesTheFeedWhenConnected() {
        TestSupport.setOnline(false)
        // The main screen is set up and then paused, so the alarm's work runs with no screen in
        // the foreground.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        newsAlarm()
        // A count of zero cannot be waited for, so the test sleeps to give any background fetch
        // time to finish before checking that nothing was saved while offline.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, DbUtil.getAllNews(TestSupport.app)!!.size)

        TestSupport.setOnline(true)
        newsAlarm()
        TestSupport.waitFor { DbUtil.getAllNews(TestSupport.app)!!.size == 4 }
        // The rows are saved while the feed is parsed; the notification follows in onPostExecute.
        TestSupport.waitFor { TestSupport.notifications.allNotifications.isNotEmpty() }
        // single() also checks that the four headlines produced one notification, not one each.
        assertEquals("Tiene 4 titulares nuevos.", shadowOf(TestSupport.notifications.allNotifications.single()).contentText)
    }

    @Test
    fun aConnectivityBroadcastShowsOrHidesTheBarAndRetriesTheOpenScreensFetch() {
        TestSupport.setOnline(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val news = TestSupport.storeNews("Mesa Redonda sobre la economía en 2026", "Economía,")
        // Pointing the link at the Mesa Redonda page makes the detail screen's retry fetch that
        // page. It parses into five rows, and with the header row that gives the six adapter items
        // checked below.
        news.link = "http://mesaredonda.cubadebate.cu/mesa-redonda-economia/"
        DbUtil.updateNews(TestSupport.app, news)
        val detail = Robolectric.buildActivity(NewsDetailActivity::class.java,
                Intent().putExtra(NewsDetailActivity.NEWS, news)).setup().get()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.no_connection)!!.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_connection)!!.visibility)

        TestSupport.setOnline(true)
        TestSupport.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Both the main fetch flag and the detail refresh must settle before the bars and counts
        // are read.
        TestSupport.waitFor { !CubadebateApplication.downloadFromFragment &&
                !detail.findViewById<SwipeRefreshLayout>(R.id.detail_refresh)!!.isRefreshing }
        assertEquals(View.GONE, main.findViewById<View>(R.id.no_connection)!!.visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.no_connection)!!.visibility)
        assertEquals(4, DbUtil.getAllNews(TestSupport.app)!!.size)
        assertEquals(6, detail.findViewById<RecyclerView>(R.id.news_detail)!!.adapter!!.itemCount)

        TestSupport.setOnline(false)
        TestSupport.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_connection)!!.visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.no_connection)!!.visibility)
        // No service start request is queued after the offline broadcast.
        assertNull(shadowOf(TestSupport.app).nextStartedService)

        // A Wi-Fi only tablet has no mobile network at all.
        TestSupport.setOnline(true)
        // With the mobile entry removed the bar still hides, so general connectivity decides the
        // bar, not the presence of a mobile network.
        shadowOf(TestSupport.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        TestSupport.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestSupport.waitFor { !CubadebateApplication.downloadFromFragment }
        assertEquals(View.GONE, main.findViewById<View>(R.id.no_connection)!!.visibility)
    }
}
