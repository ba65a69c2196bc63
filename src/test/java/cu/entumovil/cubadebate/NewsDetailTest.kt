/*
 * Covers the article screen and the page parser behind it. An article opened online is downloaded,
 * parsed into typed rows that are saved, and listed after a header row. Opened offline, it is read
 * back from the database 25 rows at a time. The parse helper runs the parser directly and returns
 * the saved row types, so each page layout of the fake site can be pinned. The last test feeds
 * unexpected markup to check that rows read before that point are kept.
 */
package cu.entumovil.cubadebate

import android.app.SearchManager
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Activities.NewsCommentsActivity
import cu.entumovil.cubadebate.UI.Activities.NewsDetailActivity
import cu.entumovil.cubadebate.UI.Adapters.NewsDetailAdapter
import cu.entumovil.cubadebate.Util.AsyncTask.NewsParserAsyncTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4: reading an article, and the page parser's rules. */
@RunWith(RobolectricTestRunner::class)
class NewsDetailTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.site
        TestSupport.setOnline(true)
    }

    /**
     * Waits until the task has saved rows, then returns their types in stored order.
     */
    private fun parse(title: String): List<Int?> {
        val news = TestSupport.storedNews(title)
        NewsParserAsyncTask(TestSupport.app, news).execute()
        TestSupport.waitFor { DbUtil.getDetailByNewsId(TestSupport.app, news.id).isNotEmpty() }
        return DbUtil.getDetailByNewsId(TestSupport.app, news.id).map { it.type }
    }

    private fun open(intent: Intent): NewsDetailActivity {
        val activity = Robolectric.buildActivity(NewsDetailActivity::class.java, intent).setup().get()
        TestSupport.waitFor { !activity.findViewById<SwipeRefreshLayout>(R.id.detail_refresh)!!.isRefreshing }
        return activity
    }

    private fun open(news: RssFeedModel): RecyclerView =
            open(Intent(TestSupport.app, NewsDetailActivity::class.java).putExtra(NewsDetailActivity.NEWS, news)).findViewById(R.id.news_detail)!!

    @Test
    fun aTappedHeadlineOpensItsArticleDownloadedAndSavedThenFromTheDatabase() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The feed must be fetched before there is a first headline to click.
        TestSupport.waitFor { !CubadebateApplication.downloadFromFragment }
        val list = main.findViewById<RecyclerView>(R.id.news_list)!!
        list.getChildAt(0).findViewById<View>(R.id.news_title)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, intent.component!!.className)

        val activity = open(intent)
        val news = TestSupport.storedNews("Aprobado el presupuesto")
        val saved = DbUtil.getDetailByNewsId(TestSupport.app, news.id)
        assertEquals(listOf(0, 1, 0, 0, 0, 4, 0, 5), saved.map { it.type })
        val rows = activity.findViewById<RecyclerView>(R.id.news_detail)!!
        // The adapter puts one header row before the saved rows, so an adapter position equals the
        // row index plus one.
        assertEquals(saved.size + 1, rows.adapter!!.itemCount)
        val header = rows.getChildAt(0)
        assertEquals(news.title, header.findViewById<TextView>(R.id.news_title)!!.text.toString())

        header.findViewById<View>(R.id.share_news)!!.performClick()
        // The share button starts a chooser, and the share intent is wrapped in the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(news.title + "\n" + news.link, share.getStringExtra(Intent.EXTRA_TEXT))
        header.findViewById<View>(R.id.news_comment)!!.performClick()
        assertEquals(NewsCommentsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Position 6 is saved row 5, the type-4 row, whose src is the article link; clicking its
        // text starts a web search for that link.
        rows.scrollToPosition(6)
        TestSupport.waitFor { rows.findViewHolderForAdapterPosition(6) != null }
        rows.findViewHolderForAdapterPosition(6)!!.itemView.findViewById<View>(R.id.html_text)!!.performClick()
        val search = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_WEB_SEARCH, search.action)
        assertEquals(news.link, search.getStringExtra(SearchManager.QUERY))

        TestSupport.setOnline(false)
        // Offline, the same rows come back from the database.
        assertEquals(saved.size + 1, open(news).adapter!!.itemCount)

        // A recycled image row whose picture has no size loads nothing and keeps nothing of the row before.
        val pictures = NewsDetailAdapter(TestSupport.app, mutableListOf(saved[1], NewsDetailElement().also { it.type = 1; it.src = saved[1].src }), true, news.id!!)
        val holder = pictures.onCreateViewHolder(rows, 0)
        // One holder is bound to both rows in turn, with a pre-draw pass dispatched each time. The
        // tag is set after row 0 and is null after row 1.
        for (position in 0..1) {
            pictures.onBindViewHolder(holder, position)
            holder.detailImage!!.viewTreeObserver.dispatchOnPreDraw()
            assertEquals(position == 0, holder.detailImage!!.tag != null)
        }
    }

    @Test
    fun reopeningAnArticleWithMoreThan25RowsPagesThroughAllOfThemOnceInOrder() {
        TestSupport.fetchFeed()
        val news = TestSupport.storedNews("Cuba gana el torneo")
        // Online, the 30 parsed rows plus the header give 31.
        assertEquals(31, open(news).adapter!!.itemCount)
        TestSupport.setOnline(false)
        val rows = open(news)
        // Offline, the first database page holds 25 rows, so 26 with the header, and scrolling
        // loads the remaining five.
        assertEquals(26, rows.adapter!!.itemCount)
        TestSupport.bindTwiceThenScrollTo(rows, 13, 31)
        rows.scrollToPosition(30)
        TestSupport.waitFor { rows.findViewHolderForAdapterPosition(30) != null }
        val last = rows.findViewHolderForAdapterPosition(30)!!.itemView.findViewById<TextView>(R.id.html_text)!!
        assertEquals("Entrada 30: crónica del juego, jugada por jugada.", last.text.toString())
        // The default read returns rows 1 to 25, and reading from offset 25 returns rows 26 to 30;
        // together they give each entry once, in order.
        assertEquals((1..30).map { "Entrada $it: crónica del juego, jugada por jugada." },
                DbUtil.getDetailByNewsId(TestSupport.app, news.id).map { it.html } +
                        DbUtil.getDetailByNewsId(TestSupport.app, news.id, 25).map { it.html })
    }

    @Test
    fun eachOfTheThreePageLayoutsIsParsedIntoItsRows() {
        TestSupport.fetchFeed()
        // Each of these articles uses one of the three page layouts; each list is the saved row
        // types in page order.
        assertEquals(listOf(0, 1, 0, 0, 0, 4, 0, 5), parse("Aprobado el presupuesto"))
        assertEquals(listOf(1, 6, 0, 0, 0), parse("Mesa Redonda"))
        assertEquals(listOf(0, 0, 0), parse("Razones de Cuba"))
    }

    @Test
    fun theParserKeepsCaptionsListsTablesAndLinksAndDropsAnH3BeforeAnEmptyParagraph() {
        TestSupport.fetchFeed()
        parse("Aprobado el presupuesto")
        val news = TestSupport.storedNews("Aprobado el presupuesto")
        val rows = DbUtil.getDetailByNewsId(TestSupport.app, news.id)
        assertEquals("http://www.cubadebate.cu/wp-content/uploads/asamblea.png", rows[1].src)
        assertEquals("Sesión de la Asamblea Nacional.", rows[1].html)
        assertEquals(600, rows[1].width)
        assertEquals(rows[1].src, news.image)
        // List items are joined into one text row, each prefixed by a dash and two spaces and
        // separated by two line breaks.
        assertEquals("-  Salud pública<br><br>-  Educación<br><br>-  Seguridad social", rows[4].html)
        assertEquals(news.link, rows[5].src)
        assertEquals("Lea también: la economía en 2026", rows[7].link_text)
        assertEquals("http://www.cubadebate.cu/noticias/economia-2026/", rows[7].src)
        // Neither a Sin texto row nor an empty row is saved, which is how the dropped h3 before an
        // empty paragraph shows.
        assertFalse(rows.any { it.html == "Sin texto" })
        assertTrue(rows.none { it.html == "" })

        // Markup the parser does not expect stops it; what it read up to there is kept.
        val annex = TestSupport.storeNews("anexos")
        // The page answers with this body only while the article opens. Parsing stops at the
        // anexos_list block, and only the paragraph before it is saved.
        TestSupport.answering(200, "<section id=\"content\"><div class=\"post\"><div class=\"note_content\"><p>Antes del anexo.</p>" +
                "<div id=\"anexos_list\"><section><header><h2>Anexo</h2></header></section></div></div></div></section>") { open(annex) }
        assertEquals(listOf("Antes del anexo."), DbUtil.getDetailByNewsId(TestSupport.app, annex.id).map { it.html })
    }
}
