/*
 * Drives the headlines widget from start to finish, with the test acting as the launcher. It
 * places a widget and runs its configuration activity. It then runs the services left started,
 * builds rows from WidgetService's factory and sends the list's template PendingIntent merged with
 * a row's fill-in intent, as a tap would. Each test starts from the 32 items that setUp stores,
 * and those items alternate between two sources. The second test reads rows straight from a
 * factory for id 1 without placing a widget first.
 */
package cu.entumovil.cubadebate

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Activities.NewsDetailActivity
import cu.entumovil.cubadebate.UI.TitularWidget.ConfigActivity
import cu.entumovil.cubadebate.UI.TitularWidget.RemoteFetchService
import cu.entumovil.cubadebate.UI.TitularWidget.WidgetProvider
import cu.entumovil.cubadebate.UI.TitularWidget.WidgetService
import cu.entumovil.cubadebate.Util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 15: the headlines widget, with the test as its host (the launcher). */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val manager get() = AppWidgetManager.getInstance(TestSupport.app)

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.setOnline(false)
        // Item i is published i minutes ago, so Noticia 1 is the newest. Source is i % 2: odd
        // items get source 1, which storeNews gives a link, and even items get source 0 with no
        // link. The category keeps its leading null and trailing comma, and the second test checks
        // how rows show it.
        for (i in 1..32) TestSupport.storeNews("Noticia $i", "nullPolítica,Cuba,", minutesAgo = i, source = i % 2)
    }

    /** Runs the services the app started, as Android would. */
    private fun runStartedServices() {
        // Drains the queue of started services. Each service must be RemoteFetchService and is
        // created and given one start command. The main looper is then idled so its posted work
        // finishes before the next intent is taken.
        var intent = shadowOf(TestSupport.app).nextStartedService
        while (intent != null) {
            assertEquals(RemoteFetchService::class.java.name, intent.component!!.className)
            Robolectric.buildService(RemoteFetchService::class.java, intent).create().startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(TestSupport.app).nextStartedService
        }
    }

    /**
     * Each call builds a fresh WidgetService and asks it for the factory of the given widget id.
     */
    private fun factory(id: Int): RemoteViewsService.RemoteViewsFactory = Robolectric.buildService(WidgetService::class.java)
            .create().get().onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))

    /**
     * The flag marks the RemoteViews as a collection item, as the launcher does for list rows,
     * before they are inflated under parent.
     */
    private fun row(factory: RemoteViewsService.RemoteViewsFactory, position: Int, parent: ListView) = factory.getViewAt(position)
            .also { it.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(TestSupport.app, parent)

    /** The launcher's tap on a row: the list's template intent filled in with the row's intent. */
    private fun tap(list: ListView, row: View): Intent {
        // The row keeps its fill-in response as a tag under the framework's fillInIntent id. The
        // first of its launch options is the Intent that send merges into the list's template
        // PendingIntent.
        val fillIn = (row.getTag(com.android.internal.R.id.fillInIntent) as RemoteViews.RemoteResponse).getLaunchOptions(row).first
        (list.tag as PendingIntent).send(TestSupport.app, 0, fillIn)
        return shadowOf(TestSupport.app).nextStartedActivity
    }

    @Test
    fun thePlacedWidgetListsThe30NewestAndItsRowsOpenTheArticleOrTheList() {
        // The test creates the widget itself and opens ConfigActivity with its id. setup runs the
        // activity through create, start and resume.
        val id = shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.badge_count)
        val config = Robolectric.buildActivity(ConfigActivity::class.java,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertEquals(id, shadowOf(config).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(config.isFinishing)
        // The widget's list only exists once the services started during configuration have run.
        runStartedServices()
        val list = shadowOf(manager).getViewFor(id).findViewById<ListView>(R.id.widget_list)!!
        assertTrue(list.tag is PendingIntent)

        val factory = factory(id)
        // All 32 items are stored, but the factory offers only 30, the newest ones.
        assertEquals(30, factory.count)
        // Row 0 is Noticia 1, which has source 1. The tap opens MainActivity, and MainActivity
        // then starts NewsDetailActivity by itself.
        val rss = tap(list, row(factory, 0, list))
        assertEquals(MainActivity::class.java.name, rss.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, rss).setup().get()
        assertEquals(NewsDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Row 19 is Noticia 20, which has source 0, so its intent carries no NEWS extra.
        // MainActivity opens no detail and instead scrolls so that position 19 is the first
        // visible row.
        val sms = tap(list, row(factory, 19, list))
        assertNull(sms.getSerializableExtra(NewsDetailActivity.NEWS))
        val scrolled = Robolectric.buildActivity(MainActivity::class.java, sms).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(scrolled).nextStartedActivity)
        val recycler = scrolled.findViewById<RecyclerView>(R.id.news_list)!!
        val first = (recycler.layoutManager as StaggeredGridLayoutManager).findFirstVisibleItemPositions(null)[0]
        assertEquals(19, first)

        // Refreshing the widgets starts a service carrying the placed widget's id.
        Util.updateWidget(TestSupport.app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(id, shadowOf(TestSupport.app).nextStartedService.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun rowsShowTheirSourcesIconCategoriesAndDate() {
        val factory = factory(1)
        val parent = ListView(TestSupport.app)
        // Row 0 shows Noticia 1 with a cleaned category: the leading null and the trailing comma
        // are dropped, and the parts are joined by a comma and a space.
        val rss = row(factory, 0, parent)
        assertEquals("Noticia 1", rss.findViewById<TextView>(R.id.widget_item_text).text.toString())
        assertEquals("Política, Cuba", rss.findViewById<TextView>(R.id.category).text.toString())
        assertEquals(R.drawable.baseline_rss_feed_black_24,
                shadowOf(rss.findViewById<ImageView>(R.id.source_icon).drawable).createdFromResId)
        // Row 1 is Noticia 2, which has source 0. Its category shows as empty even though it is
        // stored the same way, and its icon is the SMS one.
        val sms = row(factory, 1, parent)
        assertEquals("", sms.findViewById<TextView>(R.id.category).text.toString())
        assertEquals(R.drawable.baseline_textsms_black_24,
                shadowOf(sms.findViewById<ImageView>(R.id.source_icon).drawable).createdFromResId)
        val date = sms.findViewById<TextView>(R.id.news_pubdate).text.toString()
        // The date must read as a two-digit day, a month word, a four-digit year and a 12-hour
        // time ending in AM or PM.
        assertTrue(date, date.matches(Regex("\\d{2} \\w+ \\d{4} \\d{1,2}:\\d{2} (AM|PM)")))
    }
}
