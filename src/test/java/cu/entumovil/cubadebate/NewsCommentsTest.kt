/*
 * Opens the comments screen for a stored article. It runs first online, to fetch and store the
 * comments, and then offline, to read them back from the database in pages. The helper waits until
 * the refresh indicator stops, so each assertion sees the loaded list. Going back saves the
 * fetched comment count on the article.
 */
package cu.entumovil.cubadebate

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.UI.Activities.NewsCommentsActivity
import cu.entumovil.cubadebate.UI.Adapters.CommentAdapter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 5: an article's comments. */
@RunWith(RobolectricTestRunner::class)
class NewsCommentsTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.site
        TestSupport.setOnline(true)
    }

    private fun open(news: RssFeedModel): NewsCommentsActivity {
        val intent = Intent(TestSupport.app, NewsCommentsActivity::class.java).putExtra("news_detail", news)
        val activity = Robolectric.buildActivity(NewsCommentsActivity::class.java, intent).setup().get()
        TestSupport.waitFor { !activity.findViewById<SwipeRefreshLayout>(R.id.refresh_comment)!!.isRefreshing }
        return activity
    }

    @Test
    fun commentsAreFetchedShownNewestFirstPagedAndTheirCountSavedOnBack() {
        TestSupport.fetchFeed()
        val news = TestSupport.storedNews("Aprobado")
        // Set to a count other than the feed's 26, so the save on back is visible.
        news.comments_count = "3"
        DbUtil.updateNews(TestSupport.app, news)

        val activity = open(news)
        val list = activity.findViewById<RecyclerView>(R.id.comment_list)!!
        val adapter = list.adapter as CommentAdapter
        // Online, all 26 fetched comments are listed, newest first.
        assertEquals(26, adapter.itemCount)
        assertEquals(listOf("Por: Zoila", "Por: Yolanda", "Por: Ximena"), adapter.commentList.take(3).map { it.title })
        assertEquals("El último comentario.", list.getChildAt(0).findViewById<TextView>(R.id.comment_text)!!.text.toString())
        activity.onBackPressed()
        assertEquals("26", DbUtil.getNewsById(TestSupport.app, news.id)!!.comments_count)

        TestSupport.setOnline(false)
        val again = open(news).findViewById<RecyclerView>(R.id.comment_list)!!
        // Offline, the first page from the database holds 24 comments. The helper, given 12 and
        // 26, binds and scrolls so the later rows load, and the oldest two, Luis then Ana, end the
        // list.
        assertEquals(24, again.adapter!!.itemCount)
        TestSupport.bindTwiceThenScrollTo(again, 12, 26)
        assertEquals(listOf("Por: Luis", "Por: Ana"), (again.adapter as CommentAdapter).commentList.takeLast(2).map { it.title })
    }
}
