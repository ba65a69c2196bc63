/*
 * Stores and reads news items, their comments and their detail elements in the app's local
 * database through ORMLite, as companion functions that each take a Context. Every function
 * fetches the DAO through getDbHelper, builds a query or delete with that DAO's builder and runs
 * it. Most catch exceptions and hand back an empty list or null instead of throwing. Saving looks
 * rows up first, so saveNews updates a known item and saveComment skips a known comment instead of
 * inserting again. Cleanup removes each old item's details and comments before the news rows
 * themselves.
 */
package cu.entumovil.cubadebate.DB

import android.content.Context
import android.util.Log

import com.j256.ormlite.android.apptools.OpenHelperManager

import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.DB.Model.RssFeedComment
import cu.entumovil.cubadebate.DB.Model.RssFeedModel

import java.sql.SQLException
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DbUtil {
    companion object {
        /**
         * OpenHelperManager hands back the process-wide DbHelper and creates it on the first call;
         * every function here asks for it again rather than keeping a reference.
         */
        fun getDbHelper(context: Context): DbHelper {
            return OpenHelperManager.getHelper(context, DbHelper::class.java)
        }

        /**
         * Returns the 30 newest items by util_date, descending. A database error gives an empty
         * list, while a null DAO gives null through the safe calls.
         */
        fun getAllNews(context: Context): List<RssFeedModel>? {
            try {
                val rssFeedModelDao = getDbHelper(context).rssFeedModelDao
                val queryBuilder = rssFeedModelDao?.queryBuilder()
                queryBuilder?.orderBy("util_date", false)
                queryBuilder?.limit(30)
                queryBuilder?.offset(0)
                val rssFeedModelPreparedQuery = queryBuilder?.prepare()
                return rssFeedModelDao?.query(rssFeedModelPreparedQuery)
            } catch (e: Exception) {
                return ArrayList()
            }

        }

        /**
         * Pages one item's comments, 24 per call, newest first; offset counts rows, so the second
         * page uses offset 24. Any failure gives an empty list.
         */
        fun getCommentsByNewsId(context: Context, id: Int, offset: Long = 0): List<RssFeedComment>? {
            try {
                val rssFeedCommentDao = getDbHelper(context).rssFeedCommentDao
                val queryBuilder = rssFeedCommentDao?.queryBuilder()
                val rssFeedCommentWhere = queryBuilder?.where()
                rssFeedCommentWhere?.eq("news_id", id)
                queryBuilder?.orderBy("util_date", false)
                queryBuilder?.offset(offset)
                queryBuilder?.limit(24)
                val rssFeedCommentPreparedQuery = queryBuilder?.prepare()
                return rssFeedCommentDao?.query(rssFeedCommentPreparedQuery)
            } catch (e: Exception) {
                return ArrayList()
            }
        }


        /**
         * Paged news list, newest first, 25 rows by default. An empty category means no filter. A
         * null context throws inside the try and ends as an empty list.
         */
        fun getAllNewsByCategory(context: Context?, category: String, offset: Long = 0, limit: Long = 25): List<RssFeedModel>? {
            try {
                val rssFeedModelDao = getDbHelper(context!!).rssFeedModelDao
                if (category.isEmpty()) {
                    val queryBuilder = rssFeedModelDao?.queryBuilder()
                    queryBuilder?.limit(limit)
                    queryBuilder?.offset(offset)
                    queryBuilder?.orderBy("util_date", false)
                    val rssFeedModelPreparedQuery = queryBuilder?.prepare()
                    return rssFeedModelDao?.query(rssFeedModelPreparedQuery)
                } else {
                    val queryBuilder = rssFeedModelDao?.queryBuilder()
                    val rssFeedModelWhere = queryBuilder?.where()
                    queryBuilder?.orderBy("util_date", false)
                    // Substring match: a category of "Cuba" also matches a stored value such as
                    // "Cuba, Mundo". Any % or _ inside the category acts as a wildcard too.
                    rssFeedModelWhere?.like("category", "%$category%")
                    queryBuilder?.limit(limit)
                    queryBuilder?.offset(offset)
                    val rssFeedModelPreparedQuery = queryBuilder?.prepare()
                    return rssFeedModelDao?.query(rssFeedModelPreparedQuery)
                }
            } catch (e: Exception) {
                return ArrayList()
            }
        }


        /**
         * Matches any of several categories, sorted by pubDate rather than util_date, with no
         * limit or offset. Unlike the other overload, it returns null on failure, and a null list
         * also ends there.
         */
        fun getAllNewsByCategory(context: Context?, category: List<String>?): List<RssFeedModel>? {
            try {
                val rssFeedModelDao = getDbHelper(context!!).rssFeedModelDao
                val queryBuilder = rssFeedModelDao?.queryBuilder()
                val rssFeedModelWhere = queryBuilder?.where()
                queryBuilder?.orderBy("pubDate", false)
                val count = category!!.size
                // For ["A", "B", "C"] the clause becomes like A OR like B OR like C. or() is added
                // only between terms, so no dangling OR is left after the last one.
                for (i in 0..(count - 1)) {
                    rssFeedModelWhere?.like("category", "%${category.get(i)}%")

                    if (i < count - 1 && rssFeedModelWhere != null) {
                        rssFeedModelWhere.or()
                    }
                }
                val rssFeedModelPreparedQuery = queryBuilder?.prepare()

                return rssFeedModelDao?.query(rssFeedModelPreparedQuery)
            } catch (e: Exception) {
                return null
            }

        }

        /**
         * Finds one item by link when a link is given and by title otherwise, so two items that
         * share a title but have no link resolve to the same row.
         */
        fun getNewsByTitleAndLink(context: Context, title: String, link: String?): RssFeedModel? {
            try {
                val rssFeedModelDao = getDbHelper(context).rssFeedModelDao
                val queryBuilder = rssFeedModelDao?.queryBuilder()
                val rssFeedModelWhere = queryBuilder?.where()
                if (link == null || link.isNullOrEmpty()) {
                    rssFeedModelWhere?.eq("title", title)
                } else {
                    rssFeedModelWhere?.eq("link", link)
                }
                val rssFeedModelPreparedQuery = queryBuilder?.prepare()
                val rssFeedModels = rssFeedModelDao?.query(rssFeedModelPreparedQuery)

                // An empty result gives null, and so does a null result through the safe get.
                // Otherwise the first match wins if several rows share the key.
                return if (rssFeedModels != null && rssFeedModels.size == 0) null else {
                    rssFeedModels?.get(0)
                }
            } catch (e: Exception) {
                return null
            }

        }


        /**
         * Inserts the item when no stored row matches, and returns the new row only in that case.
         * A match with the same source is overwritten and null is returned; a match from another
         * source is left alone and also gives null. There is no try here, so a null title or a
         * database error reaches the caller.
         */
        fun saveNews(context: Context?, feedModel: RssFeedModel): RssFeedModel? {

            val rssFeedModel = getNewsByTitleAndLink(context!!, title = feedModel.title!!, link = feedModel.link)
            val rssFeedModelDao = getDbHelper(context).rssFeedModelDao
            if (rssFeedModel == null) {
                return rssFeedModelDao?.createIfNotExists(feedModel)!!

            } else if (rssFeedModel.source == feedModel.source) {
                // The stored row keeps its own id, so the update below writes to that row. Fields
                // not copied here keep their stored values.
                rssFeedModel.title = feedModel.title
                rssFeedModel.link = feedModel.link
                rssFeedModel.util_date = feedModel.util_date
                rssFeedModel.pubDate = feedModel.pubDate
                rssFeedModel.comments_count = feedModel.comments_count
                rssFeedModel.comment_rss = feedModel.comment_rss
                rssFeedModel.category = feedModel.category
                rssFeedModel.description = feedModel.description

                rssFeedModelDao?.update(rssFeedModel)

            }
            return null
        }

        /**
         * Inserts the comment only when no row has the same title, description, creator and pub
         * date. Returns the new row, or null for a duplicate or on any error.
         */
        fun saveComment(context: Context?, comment: RssFeedComment): RssFeedComment? {
            try {
                val rssFeedCommentDao = getDbHelper(context!!).rssFeedCommentDao
                val rssFeedComment = getComment(context, comment.title, comment.description, comment.creator, comment.pubDate)

                if (rssFeedComment == null) {
                    return rssFeedCommentDao?.createIfNotExists(comment)!!

                }
            } catch (e: Exception) {
                return null
            }

            return null
        }

        private fun getComment(context: Context?, title: String?, description: String?, creator: String?, pubDate: String?): RssFeedComment? {
            try {
                val rssFeedCommentDao = getDbHelper(context!!).rssFeedCommentDao
                val queryBuilder = rssFeedCommentDao?.queryBuilder()
                val rssFeedCommentWhere = queryBuilder?.where()
                // and() with four clauses joins them into a single AND, so all four values must be
                // equal.
                rssFeedCommentWhere?.and(rssFeedCommentWhere.eq("title", title),
                        rssFeedCommentWhere.eq("description", description),
                        rssFeedCommentWhere.eq("creator", creator),
                        rssFeedCommentWhere.eq("pub_date", pubDate))
                val rssFeedCommentPreparedQuery = queryBuilder?.prepare()
                val rssFeedCommens = rssFeedCommentDao?.query(rssFeedCommentPreparedQuery)

                // A null query result hits the !! and lands in the catch, so that case also
                // returns null.
                return if (rssFeedCommens != null && rssFeedCommens.size == 0) null else {
                    rssFeedCommens!![0]
                }
            } catch (e: Exception) {
                return null
            }

        }

        /**
         * One item's detail elements, 25 per call from offset, with no ordering. A null DAO or an
         * error gives an empty list, never null.
         */
        fun getDetailByNewsId(context: Context, id: Int?, offset: Long = 0): List<NewsDetailElement> {

            try {
                val newsDetailDao = getDbHelper(context).newsDetailDao
                val queryBuilder = newsDetailDao?.queryBuilder()
                val detailWhere = queryBuilder?.where()
                detailWhere?.eq("news_id", id)
                queryBuilder?.offset(offset)
                queryBuilder?.limit(25)
                val newsDetailPreparedQuery = queryBuilder?.prepare()
                return newsDetailDao?.query(newsDetailPreparedQuery) ?: ArrayList()
            } catch (e: Exception) {
                return ArrayList()
            }

        }

        /**
         * Inserts the whole list in one create call. Errors are only logged, so the caller cannot
         * tell whether anything was stored.
         */
        public fun saveNewsDetail(context: Context, news_element: ArrayList<NewsDetailElement>) {
            try {
                val newsdDetailDao = getDbHelper(context).newsDetailDao
                newsdDetailDao?.create(news_element)
            } catch (e: Exception) {
                Log.e("news_detai", e.toString())
            }
        }

        /**
         * Writes the item back by its id. A missing DAO or a failed update is silently ignored.
         */
        public fun updateNews(context: Context, news: RssFeedModel) {
            val rssFeedModelDao = getDbHelper(context).rssFeedModelDao
            rssFeedModelDao?.let {
                try {
                    rssFeedModelDao.update(news)
                } catch (e: Exception) {

                }
            }
        }

        /**
         * Primary-key lookup outside any try, so a database exception reaches the caller.
         */
        public fun getNewsById(context: Context, id: Int?): RssFeedModel? {
            val rssFeedModelDao = getDbHelper(context).rssFeedModelDao
            return rssFeedModelDao?.queryForId(id)
        }


        /**
         * Batch insert with no duplicate check, unlike saveNews; SQLException propagates to the
         * caller.
         */
        @Throws(SQLException::class)
        public fun saveAllNews(gralFeed: List<RssFeedModel>, context: Context) {
            val rssFeedModelDao = getDbHelper(context).rssFeedModelDao
            rssFeedModelDao?.create(gralFeed)
        }

        // Removes news created more than 30 days ago, together with their details and comments
        public fun deleteNewsOlder(applicationContext: Context) {
            try {
                val rssFeedModelDao = getDbHelper(applicationContext).rssFeedModelDao
                val queryBuilder = rssFeedModelDao?.queryBuilder()
                val where = queryBuilder?.where()

                // The cutoff is the current moment minus 30 days, keeping the time of day; le
                // keeps rows created at or before it.
                val calendar = GregorianCalendar.getInstance()
                calendar.time = Date()
                calendar.add(Calendar.DAY_OF_MONTH, -30)
                where?.le("created_date", calendar.time)
                val prepare = queryBuilder?.prepare()
                Log.e("message", prepare?.toString())
                // A null DAO makes this cast throw, and the catch below swallows it, so nothing is
                // deleted.
                val news = rssFeedModelDao?.query(prepare) as MutableList<RssFeedModel>
                if (news.size != 0) {
                    // Children are removed first, with two delete statements per item. If one of
                    // them fails, the loop stops and no news row is deleted, though earlier
                    // children may already be gone.
                    for (feed in news) {
                        deleteNewsDetailOlder(applicationContext, feed)
                        deleteNewsCommentOlder(applicationContext, feed)
                    }
                    // Deletes the selected news rows by their ids in one call.
                    rssFeedModelDao?.delete(news)
                }
            } catch (e: Exception) {

            }

        }

        /**
         * Removes every comment whose news_id refers to the given item. It is the same column that
         * getCommentsByNewsId filters on with an integer id.
         */
        @Throws(SQLException::class)
        private fun deleteNewsCommentOlder(context: Context, feed: RssFeedModel) {
            val rssFeedCommentDao = getDbHelper(context).rssFeedCommentDao
            val deleteBuilder = rssFeedCommentDao?.deleteBuilder()
            val where = deleteBuilder?.where()
            where?.eq("news_id", feed)
            val prepareDel = deleteBuilder?.prepare()
            rssFeedCommentDao?.delete(prepareDel)
        }

        /**
         * Removes every detail element whose news_id refers to the given item. It is public,
         * unlike the comment variant, so it can be called outside deleteNewsOlder.
         */
        @Throws(SQLException::class)
        fun deleteNewsDetailOlder(applicationContext: Context, feed: RssFeedModel) {
            val newsDetailDao = getDbHelper(applicationContext).newsDetailDao
            val queryBuilder = newsDetailDao?.deleteBuilder()
            val where = queryBuilder?.where()
            where?.eq("news_id", feed)
            val prepare = queryBuilder?.prepare()
            newsDetailDao?.delete(prepare)
        }
    }
}
