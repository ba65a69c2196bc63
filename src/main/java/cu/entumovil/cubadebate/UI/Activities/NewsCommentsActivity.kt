/*
 * Shows the comments of one news item passed in the launch intent. Comments cached in the local
 * database fill the list at once, and a feed fetch runs when a connection is available; fetched
 * comments come back through setComment. The activity adds itself to application-wide text-size
 * and network listener lists, so text-size and connectivity changes reach it. Network registration
 * lasts from onResume to onPause or onStop, and text-size registration from onCreate to
 * onBackPressed or onDestroy. On back navigation, a comment count larger than the stored one is
 * written back to the news record.
 */
package cu.entumovil.cubadebate.UI.Activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.bumptech.glide.Glide

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedComment
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.UI.Adapters.CommentAdapter
import cu.entumovil.cubadebate.Util.AsyncTask.FetchFeedAsyncTask
import cu.entumovil.cubadebate.Util.Listener.NetworkChangeListener
import cu.entumovil.cubadebate.Util.Listener.TextSizeListener
import cu.entumovil.cubadebate.Util.Util
import cu.entumovil.informationmodule.Util.ModuleApplication

import java.util.ArrayList

import kotlin.collections.sortWith

import kotlinx.android.synthetic.main.activity_news_comments.*

class NewsCommentsActivity : AppCompatActivity(), MenuItem.OnMenuItemClickListener, TextSizeListener, NetworkChangeListener {

    // Runs on connectivity changes only while registered, from onResume to onPause. It hides the
    // offline notice and starts the same fetch that pull-to-refresh uses.
    override fun conectionStablish() {
        no_connection.visibility = View.GONE
        refresh_comment.isRefreshing = true
        FetchFeedAsyncTask(this, rssFeedModel, true).execute()
    }

    // Only stops the spinner and shows the notice; the comments already listed stay as they are.
    override fun connectionLost() {
        no_connection.visibility = View.VISIBLE
        refresh_comment.isRefreshing = false
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        TODO("not implemented")
    }

    override fun changeTextSize() {
        adapter.setTextSize()
    }

    // Set from the intent extra in onCreate. If the extra is absent it stays uninitialized, and
    // initialize throws on its first access.
    private lateinit var rssFeedModel:RssFeedModel
    // Created in initialize, so changeTextSize, onBackPressed and setComment depend on onCreate
    // having finished.
    private lateinit var adapter: CommentAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_comments)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        CubadebateApplication.textSizeListener.add(this)
        if (intent.hasExtra(NewsDetailActivity.NEWS)) {
            rssFeedModel = intent.getSerializableExtra(NewsDetailActivity.NEWS) as RssFeedModel
        }
        // The toolbar height is only known once layout is done, so the header is sized on the
        // first pre-draw pass. The width keeps a fixed ratio: for example, a 56 px toolbar gives a
        // width of 56 / 0.26 = 215.38, truncated to 215 px.
        toolbar.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener{
            override fun onPreDraw(): Boolean {
                val height =  toolbar.height
                header_app_image.layoutParams.height = height
                header_app_image.layoutParams.width = (height / 0.26).toInt()
                header_app_image.scaleType = ImageView.ScaleType.FIT_XY
                Glide.with(this@NewsCommentsActivity)
                        .load(R.drawable.app_header)
                        .into(header_app_image)

                // Removing the listener makes it run once. Returning false cancels this frame, so
                // the next one is drawn with the new size.
                toolbar.viewTreeObserver.removeOnPreDrawListener(this)
                return false
            }
        })
        initialize()
    }

    override fun onBackPressed() {
        CubadebateApplication.textSizeListener.remove(this)
        // The record is written only when the adapter holds more comments than the stored count;
        // for example, stored "5" and 7 listed writes "7". comments_count must be non-null and
        // numeric, or this throws.
        if (adapter.commentList.size != 0 && adapter.commentList.size > rssFeedModel.comments_count!!.toInt()){
            rssFeedModel.comments_count = adapter.commentList.size.toString()
            DbUtil.updateNews(this, rssFeedModel)
        }
        super.onBackPressed()
    }

    private fun initialize() {
        // A null result from the database is treated as an empty list. When the list is empty, the
        // layout's own visibility for the list and the empty view is left unchanged.
        var list = DbUtil.getCommentsByNewsId(this, rssFeedModel.id!!)
        if (list == null){
            list = ArrayList()
        }
        if (list.size != 0) {
            comment_list.visibility = View.VISIBLE
            empty_news.visibility = View.GONE
        }
        comment_list.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        // toMutableList hands the adapter a separate mutable list, so setComment's additions go
        // through the adapter.
        adapter = CommentAdapter(this, list.toMutableList(), rssFeedModel.id!!)
        adapter.onItemClickListener = (object : CommentAdapter.OnItemClickListener{
            override fun onItemClick(position: Int, view: View) {
                Log.e("comments", "show form to the user to comment")
            }
        })
        comment_list.adapter = adapter
        // Pull-to-refresh repeats the startup check, so a refresh while offline just shows the
        // notice and clears the spinner.
        refresh_comment.setOnRefreshListener {
            if (Util.checkConnection(this)) {
                no_connection.visibility = View.GONE
                refresh_comment.isRefreshing = true
                FetchFeedAsyncTask(this, rssFeedModel, true).execute()
            } else {
                refresh_comment.isRefreshing = false
                no_connection.visibility = View.VISIBLE
            }
        }
        if (Util.checkConnection(this)) {
            no_connection.visibility = View.GONE
            refresh_comment.isRefreshing = true
            FetchFeedAsyncTask(this, rssFeedModel, true).execute()
        } else {
            no_connection.visibility = View.VISIBLE
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_settings) {
            Util.showTextSizeDialog(this, sizeSelected = CubadebateApplication.sizeDefined)
            return true
        }
        if (id == R.id.action_comment){
            Util.sendComment(this)
            return true
        }
        if (id == R.id.action_about){
            Util.showAbout(this)
            return true
        }
        // The Up button goes through onBackPressed, so the comment-count write-back happens here
        // too.
        if (id == android.R.id.home){
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // Receives fetched comments and always ends the refresh spinner.
    fun setComment(commentList: MutableList<RssFeedComment>) {
        refresh_comment.isRefreshing = false
        // The new comments are sorted and added only when the adapter is empty or its loadMore
        // flag is false. Otherwise they are dropped, though the visibility switch below still
        // runs.
        if (adapter.itemCount == 0 || !adapter.loadMore) {
            // Sorts newest first by comparing the second argument's date to the first's. Every
            // comment must have a pubDate in the feed's format or this throws.
            commentList.sortWith(kotlin.Comparator { s, comment -> comment.parsedPubDate.compareTo(s.parsedPubDate) })
            adapter.addComments(commentList)

        }
        // Keyed to the incoming list, so an empty fetch leaves the visibility as it was.
        if (commentList.size != 0) {
            comment_list.visibility = View.VISIBLE
            empty_news.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Set here and cleared in onStop, so it refers to this activity only while it is in the
        // foreground.
        ModuleApplication.activity = this
        Util.resetNewsCount(this)
        CubadebateApplication.currentNetworkListener.add(this)
    }

    override fun onDestroy() {
        CubadebateApplication.textSizeListener.remove(this)
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        ModuleApplication.activity = null
        // onPause has normally already removed the listener, so the contains check makes this a
        // no-op in that case.
        if (CubadebateApplication.currentNetworkListener.contains(this))
            CubadebateApplication.currentNetworkListener.remove(this)
    }

    override fun onPause() {
        super.onPause()
        if (CubadebateApplication.currentNetworkListener.contains(this))
            CubadebateApplication.currentNetworkListener.remove(this)
    }
}
