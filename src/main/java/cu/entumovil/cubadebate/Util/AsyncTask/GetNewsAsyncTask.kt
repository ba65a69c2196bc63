/*
 * Loads a further page of news in one category from the database in the background and appends it
 * to the news adapter on the UI thread. The adapter, offset and category come from the
 * three-argument constructor, and the adapter's own context is reused for the database call.
 */
package cu.entumovil.cubadebate.Util.AsyncTask

import android.os.AsyncTask
import android.os.Parcel
import android.os.Parcelable
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.UI.Adapters.NewsAdapter

class GetNewsAsyncTask() : AsyncTask<Void, Void, Void>(), Parcelable {
    private lateinit var newsAdapter: NewsAdapter
    private var offset: Long = 0
    private var newsList: ArrayList<RssFeedModel> = ArrayList()
    private lateinit var category: String
    constructor(parcel: Parcel) : this() {

    }

    constructor(newsAdapter: NewsAdapter, offset: Long, category: String) : this() {
        this.newsAdapter = newsAdapter
        this.offset = offset
        this.category = category
    }

    override fun doInBackground(vararg params: Void): Void? {
        // The returned list is cast to ArrayList, so the query must return that concrete type.
        newsList = DbUtil.getAllNewsByCategory(newsAdapter.context, category, offset) as ArrayList<RssFeedModel>
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // An empty page means there is nothing more to show, so the adapter is left untouched.
        if (newsList.size != 0) {
            newsAdapter.addMoreNews(newsList)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetNewsAsyncTask> {
        override fun createFromParcel(parcel: Parcel): GetNewsAsyncTask {
            return GetNewsAsyncTask(parcel)
        }

        override fun newArray(size: Int): Array<GetNewsAsyncTask?> {
            return arrayOfNulls(size)
        }
    }
}
