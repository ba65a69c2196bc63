/*
 * Downloads an RSS document over HTTP on a background thread and turns it into either news
 * headlines or the comments of one headline, depending on getComments. doInBackground builds the
 * URL, opens the connection and passes the stream to parseFeed or parseFeedComments. Those parsers
 * save each item through DbUtil and keep the saved copies in feedList or commentList.
 * onPostExecute then reads those same fields on the main thread: headlines go to every registered
 * RSS listener, a notification and the widget, and comments go to the NewsCommentsActivity. Each
 * constructor sets only some of the lateinit fields, so getComments has to match the constructor
 * used.
 */
package cu.entumovil.cubadebate.Util.AsyncTask

import android.content.Context
import android.os.AsyncTask
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.util.Xml

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedComment
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.UI.Activities.NewsCommentsActivity
import cu.entumovil.cubadebate.UI.Fragments.PlaceholderFragment
import cu.entumovil.cubadebate.Util.Util

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class FetchFeedAsyncTask() : AsyncTask<Void, Void, Void>(), Parcelable {

    private var placeholderFragment: PlaceholderFragment? = null
    private var urlString = ""
    /**
     * Holds the headlines kept by parseFeed; it is replaced by a new list on each parse and by an
     * empty one when the download fails, and it is read in onPostExecute.
     */
    private var feedList: MutableList<RssFeedModel>? = ArrayList()
    private lateinit var category: String
    private lateinit var context: Context

    private var getComments = false
    private var commentUrl: String? = null
    private var commentList: MutableList<RssFeedComment>? = ArrayList()
    private lateinit var news: RssFeedModel
    private lateinit var newsCommentsActivity: NewsCommentsActivity

    /**
     * Parcelable carries only category: writeToParcel writes it and the Parcel constructor reads
     * it back, so a recreated task has no context, URL or lists.
     */
    companion object CREATOR : Parcelable.Creator<FetchFeedAsyncTask> {
        override fun createFromParcel(parcel: Parcel): FetchFeedAsyncTask {
            return FetchFeedAsyncTask(parcel)
        }

        override fun newArray(size: Int): Array<FetchFeedAsyncTask?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Headline constructor used with a fragment: category and placeholderFragment are both
     * required, since !! throws on null, and a non-null news must have comment_rss set.
     */
    constructor(placeholderFragment: PlaceholderFragment? = null, context: Context, category: String?, getComments: Boolean = false, news: RssFeedModel? = null) : this() {
        this.context = context
        this.category = category!!
        this.getComments = getComments
        this.placeholderFragment = placeholderFragment!!

        if (news != null) {
            commentUrl = news.comment_rss!!
            this.news = news
        }
    }

    /**
     * Same as the constructor above but without a fragment, so placeholderFragment stays null.
     */
    constructor(context: Context, category: String?, getComments: Boolean = false, news: RssFeedModel? = null) : this() {
        this.context = context
        this.category = category!!
        this.getComments = getComments
        if (news != null) {
            commentUrl = news.comment_rss!!
            this.news = news
        }
    }

    /**
     * Comments constructor: the activity serves as the Context and receives commentList in
     * onPostExecute; category is never set here, so only the comments path may run.
     */
    constructor(newsCommentsActivity: NewsCommentsActivity, rssFeedModel: RssFeedModel, getComment: Boolean) : this() {
        this.newsCommentsActivity = newsCommentsActivity
        this.news = rssFeedModel
        this.getComments = getComment
        context = newsCommentsActivity
    }

    constructor(parcel: Parcel) : this() {
        category = parcel.readString()
    }

    override fun doInBackground(vararg p0: Void?): Void? {
        // El parámetro "_" evita que se reciba una respuesta en caché
        if (!getComments) {
            urlString = CubadebateApplication.CUBADEBATE_FEED_URL + "?_=" + System.currentTimeMillis()
        } else {
            urlString = "${news.comment_rss}?_=${System.currentTimeMillis()}"
        }

        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        try {
            // Caching is switched off on top of the query parameter, and the connect timeout is 30
            // seconds (30000 ms).
            conn.useCaches = false
            conn.defaultUseCaches = false
            conn.connectTimeout = 30000
            conn.setRequestProperty("content-type", "application/xml")
            conn.setRequestProperty("accept", "application/xml")
            conn.connect()
            val `is` = BufferedInputStream(conn.inputStream)
            // Only a 200 response is parsed; other codes leave feedList and commentList as they
            // were, and onPostExecute still runs with them.
            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    if (!getComments) {
                        feedList = parseFeed(`is`)
                    } else {
                        parseFeedComments(`is`)
                    }
                    conn.disconnect()
                }
                HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            // Any failure, including a parse error thrown midway by a parser, is logged and both
            // lists are replaced with empty ones, so onPostExecute sees no results instead of a
            // partial list.
            Log.e("error", e.toString())
            feedList = ArrayList()
            commentList = ArrayList()
        } finally {
            conn.disconnect()
        }

        return null
    }

    @Throws(XmlPullParserException::class, ParseException::class, IOException::class)
    fun parseFeed(`is`: InputStream?): MutableList<RssFeedModel>? {
        feedList = ArrayList()
        // This first model only collects channel-level tags such as the feed's own title, and it
        // is discarded when the first item opens.
        var feedItem = RssFeedModel()
        var isCategoryValid = true

        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(`is`, null)
        // Moves to the root element before the loop starts.
        parser.nextTag()

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val eventType = parser.eventType
            // Text and document events have no name and are skipped here; element text is read
            // further down instead.
            val name = parser.name ?: continue
            if (eventType == XmlPullParser.END_TAG) {
                if (name == "item") {
                    // Every item is saved whatever its category; the filter only decides whether
                    // the saved copy is returned, and a null from saveNews also keeps it out of
                    // the list.
                    val savedItem = DbUtil.saveNews(context, feedItem)
                    if (isCategoryValid && savedItem != null) feedList?.add(savedItem)
                }
                continue
            }

            if (eventType == XmlPullParser.START_TAG && name == "item") {
                feedItem = RssFeedModel()
                feedItem.created_date = Date()
                // With no category selected every item passes; otherwise the item starts out
                // invalid until a matching category tag is seen.
                isCategoryValid = category.isEmpty()
                continue
            }

            var result = ""
            // Reads the element's text and jumps to its end tag, so that end tag never reaches the
            // loop; an empty element or one with child elements gives an empty result.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.text
                parser.nextTag()
            }

            if (name == "title") feedItem.title = result

            if (name == "link") feedItem.link = result

            if (name == "pubDate") {
                // Expects English day and month names, an hour of day from 1 to 24 (k), minutes
                // and seconds that may be unpadded, and a numeric zone offset.
                val simpleDateFormat = SimpleDateFormat("EEE, dd LLL yyyy k:m:s Z", Locale.ENGLISH)
                feedItem.pubDate = simpleDateFormat.parse(result)

                val simpleDateUtilFormat = SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss")
                // Formatting to whole seconds and parsing back in the default time zone yields
                // pubDate with its milliseconds dropped.
                feedItem.util_date = simpleDateUtilFormat.parse(simpleDateUtilFormat.format(feedItem.pubDate))
            }

            if (name == "category") {
                // Con una categoría seleccionada, solo se devuelven los titulares que la contienen
                if (category.isNotEmpty()) {
                    // Matching also accepts substrings: with category "Deportes", a tag "Deportes
                    // Internacionales" qualifies, and once true the flag stays true for that item.
                    isCategoryValid = isCategoryValid || result == category || result.contains(category)
                }
                // Each category tag is appended with a trailing comma, so tags A and B add "A,B,"
                // to whatever category already held.
                feedItem.category += "$result,"
            }

            if (name == "description") {
                feedItem.description = result
            }

            if (name == "wfw:commentRss") {
                feedItem.comment_rss = result
            }

            if (name == "slash:comments") {
                feedItem.comments_count = result
            }

            // Metadato que indica el origen del titular. (Pantalla o Mensaje de Texto)
            feedItem.source = 1

        }
        return feedList
    }

    private fun sortNewsList(newsList: MutableList<RssFeedModel>) {
        // Sorts newest first, because the comparison runs from rhs to lhs; a null pubDate throws.
        Collections.sort(newsList, { lhs, rhs -> rhs!!.pubDate!!.compareTo(lhs!!.pubDate) })
    }

    @Throws(XmlPullParserException::class, ParseException::class, IOException::class)
    private fun parseFeedComments(`is`: InputStream?) {
        commentList = ArrayList()

        var feedItem: RssFeedComment = RssFeedComment()

        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(`is`, null)
        parser.nextTag()

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val eventType = parser.eventType
            val name = parser.name ?: continue

            if (eventType == XmlPullParser.END_TAG) {
                if (name == "item") {
                    // Each comment is linked to the headline whose comments are being read before
                    // it is saved.
                    feedItem.news = news
                    val savedComment = DbUtil.saveComment(context, feedItem)

                    if (savedComment != null) commentList?.add(savedComment)
                }
                continue
            }

            if (eventType == XmlPullParser.START_TAG && name == "item") {
                feedItem = RssFeedComment()
                continue
            }

            var result = ""
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.text
                parser.nextTag()
            }

            if (name == "title") feedItem.title = result
            if (name == "link") feedItem.link = result
            if (name == "dc:creator") feedItem.creator = result

            if (name == "pubDate") {
                // The raw date text is kept, and util_date comes from parsedPubDate with the
                // sub-second part dropped by the same format-and-parse round trip as in parseFeed.
                feedItem.pubDate = result
                val simpleDateUtilFormat = SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss")
                feedItem.util_date = simpleDateUtilFormat.parse(simpleDateUtilFormat.format(feedItem.parsedPubDate))

            }
            if (name == "description") feedItem.description = result
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)

        if (!getComments) {
            // feedList cannot be null here, because the field starts as a list and every path
            // assigns one, so the !! holds for each listener.
            CubadebateApplication.downloadFromFragment = false
            for (rssParserListener in CubadebateApplication.rssListener)
                rssParserListener.onRssParserFinish(feedList!!)

            // A notification appears only while the app is paused and at least one headline was
            // kept: 3 gives "Tiene 3 titulares nuevos." and 1 gives "Tiene 1 titular nuevo."
            if (CubadebateApplication.isInPause) {
                if (feedList != null && feedList!!.size != 0) {
                    var message = "Tiene ${feedList?.size}"
                    message += if (feedList != null && feedList!!.size == 1) " titular nuevo." else " titulares nuevos."

                    Util.showNotification(context, message, R.drawable.ic_notification_rss, feedList!!.size)
                }
            }

            Util.updateWidget(context)
        } else {
            // This path needs newsCommentsActivity, which only the comments constructor sets.
            newsCommentsActivity.setComment(commentList!!)
        }
    }
}
