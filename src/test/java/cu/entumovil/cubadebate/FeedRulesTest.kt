/*
 * Pins the parser and database rules that the news screens and jobs rely on, using the fake site's
 * feed and hand-built rows. Each test starts from a reset store, so counts such as four stored
 * news come only from the parses the test itself runs. A parse saves every feed item but returns
 * only the items new to the store that match its category. Saving again under the same link either
 * updates the stored row or skips it.
 */
package cu.entumovil.cubadebate

import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedComment
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.Util.AsyncTask.FetchFeedAsyncTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/** The rules that the news jobs rest on: the feed parser and DbUtil's queries. */
@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.site
    }

    /**
     * use closes the feed stream after parsing, even if parseFeed throws; the non-null assertion
     * fails the test if the parser returns null.
     */
    private fun parse(category: String) = URL("http://www.cubadebate.cu/feed/").openStream().use {
        FetchFeedAsyncTask(TestSupport.app, category).parseFeed(it)!!
    }

    @Test
    fun parseFeedSavesEveryItemAndReturnsTheNewOnesOfItsCategory() {
        val politics = parse("Política")
        assertEquals(listOf("Aprobado el presupuesto del Estado para 2027"), politics.map { it.title })
        val item = politics[0]
        assertEquals("http://www.cubadebate.cu/noticias/presupuesto-2027/", item.link)
        // The stored category text keeps exactly this form, and the partial-match category queries
        // search that text.
        assertEquals("nullPolítica,Cuba,", item.category)
        assertEquals("26", item.comments_count)
        assertEquals(item.link + "feed/", item.comment_rss)
        assertEquals(1, item.source)
        assertEquals("Wed, 16 Dec 2026 18:30:00", SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(item.pubDate))
        assertEquals(4, DbUtil.getAllNews(TestSupport.app)!!.size)
        // The first parse already saved all four items, so a second parse finds nothing new and
        // returns an empty list, and the store still holds four.
        assertEquals(0, parse("").size)
        assertEquals(4, DbUtil.getAllNews(TestSupport.app)!!.size)

        // The zone offset is applied: 18:30 at -0500 is 23:30 UTC, so the parsed Date is compared
        // with that instant.
        val havana = "<rss><channel><item><title>Hora de La Habana</title><pubDate>Wed, 16 Dec 2026 18:30:00 -0500</pubDate></item></channel></rss>"
        val parsed = FetchFeedAsyncTask(TestSupport.app, "").parseFeed(havana.byteInputStream())!!.single()
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm Z").parse("2026-12-16 23:30 +0000"), parsed.pubDate)
    }

    @Test
    fun categoryQueriesPageNewestFirstAndMatchPartOfTheCategoryText() {
        for (i in 1..8) TestSupport.storeNews("N$i", if (i % 2 == 0) "nullDeportes,Cuba," else "nullSalud,", minutesAgo = i)
        // N1 is the newest because minutesAgo equals i. An empty category matches every row, so
        // skipping 2 and taking 3 gives N3, N4, N5. For Deportes the matches are N2, N4, N6, N8,
        // and skipping 2 leaves N6 and N8.
        assertEquals(listOf("N3", "N4", "N5"), DbUtil.getAllNewsByCategory(TestSupport.app, "", 2, 3)!!.map { it.title })
        assertEquals(listOf("N6", "N8"), DbUtil.getAllNewsByCategory(TestSupport.app, "Deportes", 2)!!.map { it.title })
    }

    @Test
    fun savingTheSameNewsOrCommentAgainUpdatesOrSkipsIt() {
        val stored = TestSupport.storeNews("Titular", "nullCuba,")
        val again = RssFeedModel().also {
            it.title = "Titular cambiado"; it.link = stored.link; it.source = 1; it.comments_count = "7"
            it.pubDate = stored.pubDate; it.util_date = stored.util_date
        }
        // A second save with the same link and source returns null and updates the stored row in
        // place, so the count 7 is seen under the first id.
        assertNull(DbUtil.saveNews(TestSupport.app, again))
        assertEquals("7", DbUtil.getNewsById(TestSupport.app, stored.id)!!.comments_count)
        // The same link with source 0 also returns null but changes nothing: the title stays the
        // one from the update above, and only one row exists.
        assertNull(DbUtil.saveNews(TestSupport.app, RssFeedModel().also { it.title = "X"; it.link = stored.link; it.source = 0 }))
        assertEquals("Titular cambiado", DbUtil.getNewsById(TestSupport.app, stored.id)!!.title)
        assertEquals(1, DbUtil.getAllNews(TestSupport.app)!!.size)

        // A lambda, so each call builds a fresh but equal comment. The second save returns null
        // and stores no copy.
        val comment = { RssFeedComment().also {
            it.title = "Por: Ana"; it.description = "Hola"; it.creator = "Ana"; it.news = stored
            it.pubDate = "Wed, 16 Dec 2026 18:40:00 +0000"; it.util_date = it.parsedPubDate
        } }
        assertNotNull(DbUtil.saveComment(TestSupport.app, comment()))
        assertNull(DbUtil.saveComment(TestSupport.app, comment()))
        assertEquals(1, DbUtil.getCommentsByNewsId(TestSupport.app, stored.id!!)!!.size)
    }
}
