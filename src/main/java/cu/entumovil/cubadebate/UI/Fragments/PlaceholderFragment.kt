/*
 * Shows the news list for one category inside a swipe-to-refresh layout, first loading stored
 * items through DbUtil and then starting a FetchFeedAsyncTask to fetch more. The fragment
 * registers itself in shared listener lists on CubadebateApplication, so RSS, SMS, text-size and
 * network events reach it, and it removes itself again in onDestroyView. Shared flags on the
 * application object coordinate it with other code: downloadFromFragment blocks parallel
 * downloads, positionToScroll restores a scroll position once, and newsIdToUpdate records the
 * opened item. onCreate must read the category argument before onCreateView, because initialize
 * dereferences it with !!.
 */
package cu.entumovil.cubadebate.UI.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Activities.NewsCommentsActivity
import cu.entumovil.cubadebate.UI.Activities.NewsDetailActivity
import cu.entumovil.cubadebate.UI.Adapters.NewsAdapter
import cu.entumovil.cubadebate.Util.AsyncTask.FetchFeedAsyncTask
import cu.entumovil.cubadebate.Util.Listener.NetworkChangeListener
import cu.entumovil.cubadebate.Util.Listener.RssParserListener
import cu.entumovil.cubadebate.Util.Listener.SmsParserListener
import cu.entumovil.cubadebate.Util.Listener.TextSizeListener
import cu.entumovil.cubadebate.Util.Util

import kotlinx.android.synthetic.main.content_main.view.*

/**
 * Fragmento principal reutilizado para todos las categorias
 *
 * @property category String
 * @property newsList RecyclerView?
 * @property newsAdapter NewsAdapter
 * @property emptyLayout LinearLayout?
 */
class PlaceholderFragment : Fragment(), SmsParserListener, RssParserListener, TextSizeListener, NetworkChangeListener {
    // Called on reconnection. callToGetNews checks connectivity and the in-progress flag again
    // before it starts anything.
    override fun conectionStablish() {
        callToGetNews()
    }

    // The cast requires the fragment to be hosted by MainActivity, and the same holds for every
    // other call to setConnectionBar here.
    override fun connectionLost() {
        (activity as MainActivity).setConnectionBar(false)
        rootView.swipe_refresh?.isRefreshing = false
    }

    // SMS results are appended to what the adapter already holds, and an empty list only stops the
    // refresh spinner.
    override fun onFinishSmsParser(news: List<RssFeedModel>) {
        rootView.swipe_refresh?.isRefreshing = false
        if (news.size != 0) {
            newsAdapter.addNews(news)
            newsList?.visibility = View.VISIBLE
            emptyLayout?.visibility = View.GONE
        }
    }

    override fun onRssParserFinish(news: List<RssFeedModel>) {
        rootView.swipe_refresh?.isRefreshing = false
        if (news.size != 0) {
            // RSS results are not appended directly. The adapter list is replaced by a fresh read
            // of the first (shown + new) rows, so 20 shown and 5 parsed requests 25.
            val allNews = DbUtil.getAllNewsByCategory(context, category!!,0L,(newsAdapter.newsList.size+news.size).toLong())
            newsAdapter.setNews(allNews)
            newsList?.visibility = View.VISIBLE
            emptyLayout?.visibility = View.GONE
        }
    }

    override fun changeTextSize() {
        newsAdapter.setTextSize()
    }

    // Each registration is guarded by contains(), so recreating the view does not add the fragment
    // twice to the same list.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.content_main, container, false)
        initialize(rootView)
        if (!CubadebateApplication.rssListener.contains(this))
            CubadebateApplication.rssListener.add(this)
        // Only a fragment whose category is empty becomes the single SMS listener, and it replaces
        // any previous one.
        if ((category?.isEmpty())!!)
            CubadebateApplication.smsParserListener = this
        if (!CubadebateApplication.textSizeListener.contains(this))
            CubadebateApplication.textSizeListener.add(this)
        if (!CubadebateApplication.currentNetworkListener.contains(this))
            CubadebateApplication.currentNetworkListener.add(this)
        return this.rootView
    }

    // Removing the network listener while paused keeps connectivity changes from starting
    // downloads. onResume adds it back.
    override fun onPause() {
        super.onPause()
        CubadebateApplication.isInPause = true
        if (CubadebateApplication.currentNetworkListener.contains(this)) {
            CubadebateApplication.currentNetworkListener.remove(this)
        }
    }

    override fun onResume() {
        super.onResume()
        CubadebateApplication.isInPause = false

        if (!CubadebateApplication.currentNetworkListener.contains(this)) {
            CubadebateApplication.currentNetworkListener.add(this)
        }
    }

    /**
     * cuando es destruida la vista se limpian los listener
     */
    override fun onDestroyView() {
        // Undoes every registration made in onCreateView and initialize, including the adapter's
        // entry in newsChangeListener.
        super.onDestroyView()
        if (CubadebateApplication.currentNetworkListener.contains(this)) {
            CubadebateApplication.currentNetworkListener.remove(this)
        }
        if ((category?.isEmpty())!!)
            CubadebateApplication.smsParserListener = null
        if (CubadebateApplication.rssListener.contains(this))
            CubadebateApplication.rssListener.remove(this)
        if (CubadebateApplication.textSizeListener.contains(this))
            CubadebateApplication.textSizeListener.remove(this)
        if (CubadebateApplication.newsChangeListener.contains(newsAdapter)) {
            CubadebateApplication.newsChangeListener.remove(newsAdapter)
        }
    }

    /**
     * Vista raiz del fragment
     */
    lateinit var rootView: View

    /**
     * Categoria donde esta el fragment
     */
    private var category: String? = null

    /**
     * RecyclerView donde se mostrarán noticias
     */
    private var newsList: RecyclerView? = null

    /**
     * Adapter para el manejo de las noticias para el listado
     */
    lateinit var newsAdapter: NewsAdapter

    /**
     * Layout mostrado cuando no hay noticias
     */
    private var emptyLayout: LinearLayout? = null

    /**
     * Inicializacion del fragment
     */
    private fun initialize(rootView: View?) {
        rootView?.let {
            it.swipe_refresh?.setOnRefreshListener {
                callToGetNews()
            }
        }
        // Loads the stored news for the category. If a scroll position is pending, this is
        // replaced by a bounded read that covers that position.
        var news: List<RssFeedModel> = DbUtil.getAllNewsByCategory(rootView?.context, category!!)!!
        if (CubadebateApplication.positionToScroll != -1) {
            // The range covers the target plus three rows, with a floor of 10: position 15 gives
            // 18, and position 4 gives 10. A value of -1 means no pending scroll.
            val upperRange = if (CubadebateApplication.positionToScroll > 10) {
                CubadebateApplication.positionToScroll + 3
            } else {
                10
            }
            news = DbUtil.getAllNewsByCategory(rootView?.context, category!!, 0L, upperRange.toLong())!!
        }

        newsList = rootView?.news_list
        emptyLayout = rootView?.emptyLayout
        if (news.size != 0) {
            newsList?.visibility = View.VISIBLE
            emptyLayout?.visibility = View.GONE
        } else {
            newsList?.visibility = View.GONE
            emptyLayout?.visibility = View.VISIBLE
        }
        // The adapter receives a mutable copy, so later addNews and setNews calls do not change
        // the list read here.
        newsAdapter = NewsAdapter(rootView?.context!!, news.toMutableList(), category!!)
        // Image, abstract and title clicks all open the detail screen. Comment and share clicks
        // are handled separately.
        newsAdapter.onItemClickListener = (object : NewsAdapter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int) {
                val intent: Intent
                when (view.id) {
                    R.id.news_image -> {
                        callNewsDetail(newsAdapter.newsList[position], position)
                    }
                    R.id.news_abstrac -> {
                        callNewsDetail(newsAdapter.newsList[position], position)
                    }
                    R.id.news_title -> {
                        callNewsDetail(newsAdapter.newsList[position], position)
                    }
                    R.id.news_comment -> {
                        // Comments open only for items whose source is 1. Other items ignore the
                        // tap.
                        if (newsAdapter.newsList[position].source != null && newsAdapter.newsList[position].source == 1) {
                            intent = Intent(rootView?.context, NewsCommentsActivity::class.java)
                            intent.putExtra(NewsDetailActivity.NEWS, newsAdapter.newsList[position])
                            activity?.startActivity(intent)
                        }
                    }
                    R.id.share_news -> {
                        intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        // The shared text is the title and a newline, followed by the link when
                        // one exists.
                        var shareBody: String = newsAdapter.newsList[position].title + "\n"
                        if (newsAdapter.newsList[position].link != null)
                            shareBody += newsAdapter.newsList[position].link
                        intent.putExtra(Intent.EXTRA_TEXT, shareBody)
                        // NEW_TASK is added before wrapping in a chooser titled with the Spanish
                        // share prompt.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(Intent.createChooser(intent, "Compartir noticia..."))
                    }
                }

            }

            private fun callNewsDetail(rssFeedModel: RssFeedModel, position: Int) {
                // Only items with source 1 open the detail screen, and their id is stored in
                // newsIdToUpdate before the activity starts.
                if (rssFeedModel.source != null && rssFeedModel.source == 1) {
                    val intent = Intent(rootView?.context, NewsDetailActivity::class.java)
                    intent.putExtra(NewsDetailActivity.NEWS, rssFeedModel)
                    // The id is stored on the application object before the activity starts, so
                    // other code can read which item was opened.
                    CubadebateApplication.newsIdToUpdate = rssFeedModel.id!!
                    activity?.startActivity(intent)
                }


            }
        })
        // A staggered grid with one span and vertical orientation lays items out as a single
        // column.
        newsList?.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        if (!CubadebateApplication.newsChangeListener.contains(newsAdapter))
            CubadebateApplication.newsChangeListener.add(newsAdapter)
        newsList!!.adapter = newsAdapter
        // The pending position is used once and then reset to -1, so later views start at the top.
        if (CubadebateApplication.positionToScroll != -1) {
            newsList!!.scrollToPosition(CubadebateApplication.positionToScroll)
            CubadebateApplication.positionToScroll = -1
        }
        // A fetch is attempted on every view creation, after the stored items are already on
        // screen.
        callToGetNews()
    }

    /**
     * Llama a la descarga de nuevas noticias
     */
    private fun callToGetNews() {
        // A download starts only when a connection exists and no fragment download is flagged as
        // running. While the flag stays true, refreshes here only stop the spinner.
        if (Util.checkConnection(rootView.context) && !CubadebateApplication.downloadFromFragment) {
            (activity as MainActivity).setConnectionBar(true)
            CubadebateApplication.downloadFromFragment = true
            rootView.swipe_refresh?.isRefreshing = true
            FetchFeedAsyncTask(this, rootView.context, category).execute()
        } else {
            // The connection bar is cleared only when no download is in flight, so an offline
            // refresh during a running download leaves it alone.
            if (!CubadebateApplication.downloadFromFragment)
                (activity as MainActivity).setConnectionBar(false)
            rootView.swipe_refresh?.isRefreshing = false
        }
    }

    /**
     * Al crear el fragment tenemos que tomar el argumento category
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Without arguments, category stays null, and initialize then fails on category!!.
        // Instances are therefore meant to come from newInstance.
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            category = arguments!!.getString(CATEGORY)
        }
    }


    /**
     * Actualiza la informacion del fragmento con las noticias dadas
     *
     * @param feedList List<RssFeedModel>
     */
    fun addNews(feedList: List<RssFeedModel>?) {
        rootView.swipe_refresh?.isRefreshing = false
        // Only an empty non-null list shows the empty layout. A null list falls through to the
        // else branch and is passed to the adapter as is.
        if (feedList != null && feedList.size == 0) {
            newsList?.visibility = View.GONE
            emptyLayout?.visibility = View.VISIBLE
        } else {
            newsList?.visibility = View.VISIBLE
            emptyLayout?.visibility = View.GONE
            newsAdapter.addNews(feedList)
        }
    }

    /**
     * Companion
     */
    companion object {
        /**
         * Bundle key shared by newInstance and onCreate.
         */
        const val CATEGORY = "category"
        /**
         * Call on create fragment instance
         *
         * @param category String
         * @return Fragment
         */
        fun newInstance(category: String): Fragment {
            // Puts the category into the arguments bundle, which the framework keeps across
            // recreation, and onCreate reads it back from there.
            val fragment = PlaceholderFragment()
            val args = Bundle()
            args.putString(CATEGORY, category)
            fragment.arguments = args
            return fragment
        }
    }

}
