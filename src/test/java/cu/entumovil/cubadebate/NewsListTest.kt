/*
 * Checks the sections of the main screen. Each PlaceholderFragment lists the stored news of its
 * category newest first, 25 at a time, and pull-to-refresh downloads the site's feed and stores
 * its headlines once. The helpers find a section by its category argument and read the titles of
 * the rows currently laid out. Connection state is switched through the shared test support, which
 * also lets a test answer with a chosen status code.
 */
package cu.entumovil.cubadebate

import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Fragments.PlaceholderFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 and 3: the sections' lists, and new headlines from the site's feed. */
@RunWith(RobolectricTestRunner::class)
class NewsListTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.site
    }

    /**
     * Sections are told apart by their CATEGORY argument; the empty category is the headlines
     * section.
     */
    private fun section(main: MainActivity, category: String) = main.supportFragmentManager.fragments
            .filterIsInstance<PlaceholderFragment>().first { it.arguments!!.getString(PlaceholderFragment.CATEGORY) == category }

    /**
     * Only laid-out children are read, so this gives what is on screen, not the whole adapter.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.news_title)!!.text.toString()
    }

    @Test
    fun sectionsListTheirStoredNewsNewestFirstAndLoadTheNextPageWhileScrolling() {
        TestSupport.setOnline(false)
        // minutesAgo equals i, so Noticia 1 is the newest. Every tenth news is also Política,
        // which gives 10, 20 and 30 to that section.
        for (i in 1..30) TestSupport.storeNews("Noticia $i", if (i % 10 == 0) "Política,Cuba," else "Cultura,", minutesAgo = i)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val headlines = section(main, "")
        val list = headlines.rootView.findViewById<RecyclerView>(R.id.news_list)!!
        assertEquals(listOf("Noticia 1", "Noticia 2"), titles(list).take(2))
        // The first page holds 25 rows; the helper, given 12 and 30, scrolls until all 30 are in
        // the adapter, in order.
        assertEquals(25, list.adapter!!.itemCount)
        TestSupport.bindTwiceThenScrollTo(list, 12, 30)
        assertEquals((1..30).map { "Noticia $it" }, headlines.newsAdapter.newsList.map { it.title })

        main.findViewById<View>(R.id.nav_politics)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val politics = section(main, "Política")
        // The politics button moves the pager to page 1.
        assertEquals(1, main.findViewById<android.support.v4.view.ViewPager>(R.id.container)!!.currentItem)
        assertEquals(listOf("Noticia 10", "Noticia 20", "Noticia 30"), politics.newsAdapter.newsList.map { it.title })
    }

    @Test
    fun pullToRefreshStoresTheFeedsNewHeadlinesOnceAndListsThem() {
        TestSupport.setOnline(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_connection)!!.visibility)
        assertEquals(0, DbUtil.getAllNews(TestSupport.app)!!.size)

        TestSupport.setOnline(true)
        val headlines = section(main, "")
        val refresh = headlines.rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        // The refresh listener is private, so it is read by reflection and called directly to act
        // as a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        val pull = { (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        pull()
        // The bar hides as soon as the pull starts, before the download finishes.
        assertEquals(View.GONE, main.findViewById<View>(R.id.no_connection)!!.visibility)
        TestSupport.waitFor { !CubadebateApplication.downloadFromFragment }
        val list = headlines.rootView.findViewById<RecyclerView>(R.id.news_list)!!
        assertEquals(listOf("Aprobado el presupuesto del Estado para 2027", "Cuba gana el torneo de béisbol del Caribe",
                "Mesa Redonda sobre la economía en 2026", "Razones de Cuba: la cultura como derecho"),
                headlines.newsAdapter.newsList.map { it.title })
        assertEquals("Aprobado el presupuesto del Estado para 2027", titles(list)[0])
        assertTrue(!refresh.isRefreshing)

        // A second pull over the same feed stores nothing new, so there are still four rows.
        pull()
        TestSupport.waitFor { !CubadebateApplication.downloadFromFragment }
        assertEquals(4, DbUtil.getAllNews(TestSupport.app)!!.size)
        assertEquals(4, list.adapter!!.itemCount)

        // The site has moved and answers with a redirect that is not followed.
        TestSupport.answering(301, "") { pull(); TestSupport.waitFor { !CubadebateApplication.downloadFromFragment } }
        assertEquals(4, list.adapter!!.itemCount)
        assertTrue(!refresh.isRefreshing)
    }
}
