/*
 * Shows one news article as a list of detail rows. onCreate reads the RssFeedModel from the intent
 * and loads stored rows for its id from the database. If none are stored, it sets getNewsDetail
 * and, when online, starts NewsParserAsyncTask with this activity and the model. initialize adds a
 * header row at the top, builds the adapter and wires the share, search and comment clicks. The
 * screen also joins app-wide listener collections: text size from onCreate until back or destroy,
 * and network from onResume until pause or stop.
 */
package cu.entumovil.cubadebate.UI.Activities

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.UI.Adapters.NewsDetailAdapter
import cu.entumovil.cubadebate.Util.AsyncTask.NewsParserAsyncTask
import cu.entumovil.cubadebate.Util.Listener.NetworkChangeListener
import cu.entumovil.cubadebate.Util.Listener.TextSizeListener
import cu.entumovil.cubadebate.Util.Util
import cu.entumovil.informationmodule.Util.ModuleApplication

class NewsDetailActivity : AppCompatActivity(), MenuItem.OnMenuItemClickListener, TextSizeListener, NetworkChangeListener {

    /**
     * True only while no stored detail exists for this article. Regaining the connection and
     * pull-to-refresh fetch only while it is set, and initialize clears it.
     */
    private var getNewsDetail: Boolean = false
    /**
     * Comes from the NEWS extra in onCreate. Its id keys the database lookup and the adapter, and
     * its title and link make up the share text.
     */
    private lateinit var rssFeedModel: RssFeedModel
    /**
     * Built in initialize, so it stays unset until rows exist. changeTextSize checks this first.
     */
    private lateinit var adapter: NewsDetailAdapter

    /**
     * Network callback. It hides the notice, and only if the detail is still missing it shows the
     * spinner and starts the parser again.
     */
    override fun conectionStablish() {
        val noConnection = findViewById(R.id.no_connection) as TextView
        noConnection.visibility = View.GONE
        if (getNewsDetail) {
            val detailRefresh = findViewById(R.id.detail_refresh) as SwipeRefreshLayout
            detailRefresh.isRefreshing = true
            NewsParserAsyncTask(this, this.rssFeedModel).execute()
        }
    }

    /**
     * Shows the offline notice and stops the spinner, leaving any rows already shown in place.
     */
    override fun connectionLost() {
        val noConnection = findViewById(R.id.no_connection) as TextView
        noConnection.visibility = View.VISIBLE
        val detailRefresh = findViewById(R.id.detail_refresh) as SwipeRefreshLayout
        detailRefresh.isRefreshing = false
    }

    override fun changeTextSize() {
        // Before the detail is shown there are no rows to resize.
        if (::adapter.isInitialized) adapter.setTextSize()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Handled ids return true. Any other id falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_settings -> {
                Util.showTextSizeDialog(this, CubadebateApplication.sizeDefined)
                return true
            }
            // The up arrow goes through onBackPressed so the text-size listener is removed there
            // too.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_comment -> {
                Util.sendComment(this)
                return true
            }
            R.id.action_about -> {
                Util.showAbout(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pairs with the add in onCreate so the size dialog stops reaching this screen; onDestroy
     * removes it when the screen ends some other way.
     */
    override fun onBackPressed() {
        CubadebateApplication.textSizeListener.remove(this)
        super.onBackPressed()
    }

    /**
     * Registers for network callbacks only while in the foreground; onPause and onStop remove it.
     * ModuleApplication.activity points here until onStop clears it.
     */
    override fun onResume() {
        super.onResume()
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
        // The contains check lets this run safely after onPause has already removed the listener.
        if (CubadebateApplication.currentNetworkListener.contains(this))
            CubadebateApplication.currentNetworkListener.remove(this)
    }

    override fun onPause() {
        super.onPause()
        if (CubadebateApplication.currentNetworkListener.contains(this))
            CubadebateApplication.currentNetworkListener.remove(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        // Added before any detail loads, which is why changeTextSize guards the adapter.
        CubadebateApplication.textSizeListener.add(this)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // The screen needs this extra, because rssFeedModel is read unconditionally below.
        if (intent.hasExtra(NewsDetailActivity.NEWS))
            rssFeedModel = intent.getSerializableExtra(NewsDetailActivity.NEWS) as RssFeedModel
        // Styles the two halves of the word separately. "CUBA" covers indexes 0 to 4 and "DEBATE"
        // covers 4 to 10, both exclusive at the ends.
        val spannable = Spannable.Factory.getInstance().newSpannable("CUBADEBATE")
        spannable.setSpan(TextAppearanceSpan(this, R.style.TitleCubaAppearance), "CUBADEBATE".indexOf("CUBA", 0), "CUBADEBATE".indexOf("CUBA", 0) + "CUBA".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(TextAppearanceSpan(this, R.style.TitleDebateAppearance), "CUBADEBATE".indexOf("DEBATE", 0), "CUBADEBATE".indexOf("DEBATE", 0) + "DEBATE".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val vto = (findViewById(R.id.toolbar) as Toolbar).viewTreeObserver
        // Runs on the first pre-draw, after the toolbar is measured, so its height is real. The
        // listener then removes itself, and returning false skips this frame so the next one uses
        // the new size. Example: a 56 px toolbar gives a header 56 / 0.26 = 215.38, so 215 px
        // wide.
        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {

                // Size the header image to the toolbar height, keeping its fixed width ratio
                val toolbarHeight = (findViewById(R.id.toolbar) as Toolbar).height
                (findViewById(R.id.header_app_image) as ImageView).layoutParams.height = toolbarHeight
                (findViewById(R.id.header_app_image) as ImageView).layoutParams.width = (toolbarHeight / 0.26).toInt()
                (findViewById(R.id.header_app_image) as ImageView).scaleType = ImageView.ScaleType.FIT_XY
                // Loaded only after the view has been sized, so Glide fits the image into those
                // bounds.
                Glide.with(this@NewsDetailActivity).load(R.drawable.app_header).into(findViewById(R.id.header_app_image) as ImageView)

                (findViewById(R.id.toolbar) as Toolbar).viewTreeObserver.removeOnPreDrawListener(this)
                return false
            }
        })
        // A null result and an empty list both mean no stored detail.
        val newsElement = DbUtil.getDetailByNewsId(this, rssFeedModel.id)
        if(newsElement == null  || newsElement.count() == 0)
            getNewsDetail = true
        else
            initialize(newsElement as ArrayList<NewsDetailElement>, false)
        // Fetches only when online and the detail is missing. Offline with nothing stored shows
        // the notice, and stored rows need no network.
        if (Util.checkConnection(this) && getNewsDetail) {
            (findViewById(R.id.no_connection) as TextView).visibility = View.GONE
            val detailRefresh = findViewById(R.id.detail_refresh) as SwipeRefreshLayout
            detailRefresh.isRefreshing = true
            NewsParserAsyncTask(this, this.rssFeedModel).execute()
        } else if(getNewsDetail){
           (findViewById(R.id.no_connection) as TextView).visibility = View.VISIBLE
        }
        (findViewById(R.id.detail_refresh) as SwipeRefreshLayout).setOnRefreshListener {
            // A refresh only refetches while the detail is missing. Otherwise the spinner stops at
            // once, so an article already shown is not reloaded.
            if (Util.checkConnection(this) && getNewsDetail) {
                (findViewById(R.id.no_connection) as TextView).visibility = View.GONE
                NewsParserAsyncTask(this, this.rssFeedModel).execute()
            } else
                (findViewById(R.id.detail_refresh) as SwipeRefreshLayout).isRefreshing = false
        }
    }
    /**
     * Changes the given list by inserting a header at index 0. The adapter and the click handler
     * then share that same list, so positions line up.
     */
    fun initialize(newsElement: ArrayList<NewsDetailElement>, fromRss: Boolean) {
        (findViewById(R.id.detail_refresh) as SwipeRefreshLayout).isRefreshing = false

        // On the first load it clears the flag so later reconnects and refreshes don't refetch. It
        // then tells every news-change listener which id now has detail.
        if(getNewsDetail){
            getNewsDetail = false
            for(listener in CubadebateApplication.newsChangeListener)
                listener.UpdateElementWithId(rssFeedModel.id!!)
        }

        // The header is built from the feed model, not from the parsed rows, so it is always the
        // first item.
        val element =  NewsDetailElement()
        element.type = NewsDetailElement.TYPE_HEADER
        element.category = rssFeedModel.category
        element.title = rssFeedModel.title
        element.pubDate = rssFeedModel.pubDate
        element.comments_count = rssFeedModel.comments_count
        newsElement.add(0, element)
        (findViewById(R.id.news_detail) as RecyclerView).layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        adapter = NewsDetailAdapter(this, newsElement, fromRss, rssFeedModel.id!!)
        // A count of 1 is only the header, meaning the article has no body. Example: zero parsed
        // rows plus the header gives 1, so the empty view shows and the list hides.
        if(adapter.itemCount == 1 || adapter.itemCount == 0)
        {
            (findViewById(R.id.empty_news) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.news_detail) as RecyclerView).visibility = View.GONE

        }
        else
        {
            (findViewById(R.id.empty_news) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.news_detail) as RecyclerView).visibility = View.VISIBLE
        }

        // The position indexes newsElement, which includes the header at 0, matching the adapter's
        // list.
        adapter.onItemClickListener = (object : NewsDetailAdapter.OnItemClickListener{
            override fun OnItemClick(v: View, position: Int) {
                when(v.id){
                    R.id.share_news -> {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        // The text is the title and a newline, with the link appended only when
                        // there is one.
                        var news = rssFeedModel.title + "\n"
                        if(rssFeedModel.link != null)
                            news += rssFeedModel.link
                        intent.putExtra(Intent.EXTRA_TEXT, news)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(Intent.createChooser(intent, "Compartir noticia..."))
                    }
                    R.id.html_text -> {
                        // Only table rows react to a tap. They open a web search for the article
                        // link.
                        if(newsElement[position].type != null && newsElement[position].type == NewsDetailElement.TYPE_TABLE)
                        {
                            val searchIntent = Intent(Intent.ACTION_WEB_SEARCH)
                            searchIntent.putExtra(SearchManager.QUERY, rssFeedModel.link)
                            startActivity(searchIntent)
                        }
                    }
                    R.id.news_comment -> {
                        // The comments screen gets the same model under the same NEWS key.
                        val intent = Intent(this@NewsDetailActivity, NewsCommentsActivity::class.java)
                        intent.putExtra(NewsDetailActivity.NEWS, rssFeedModel)
                        startActivity(intent)
                    }
                }
            }
        })

        (findViewById(R.id.news_detail) as RecyclerView).adapter = adapter

    }


    override fun onMenuItemClick(item: MenuItem?): Boolean {
        TODO("not implemented")
    }


    companion object {
        /**
         * The extra key used both to read the model here and to pass it on to
         * NewsCommentsActivity.
         */
        var NEWS = "news_detail"
        val NEWS_POSITION = "news_position"
    }
}
