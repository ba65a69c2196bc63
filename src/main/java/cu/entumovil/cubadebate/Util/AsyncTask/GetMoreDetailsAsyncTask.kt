/*
 * Loads another batch of detail elements for one news item from the database in the background and
 * passes them to the detail adapter on the UI thread. The four-argument constructor supplies the
 * adapter, offset, context and id that doInBackground and onPostExecute read. The no-argument and
 * Parcel constructors leave newsId at -1, which doInBackground treats as nothing to load.
 */
package cu.entumovil.cubadebate.Util.AsyncTask

import android.content.Context
import android.os.AsyncTask
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.UI.Adapters.NewsDetailAdapter

class GetMoreDetailsAsyncTask() : AsyncTask<Void, Void, Void>(), Parcelable {
    private lateinit var detailAdapter: NewsDetailAdapter
    private var offset: Long = 0
    var newsdetail: List<NewsDetailElement> = ArrayList()
    private lateinit var context: Context
    /**
     * -1 means no news item was given; doInBackground then skips the query, leaving newsdetail
     * empty.
     */
    private var newsId: Int = -1

    constructor(parcel: Parcel) : this() {

    }

    constructor(newsDetailAdapter: NewsDetailAdapter, offset: Long, context: Context, newsId: Int) : this() {
        this.detailAdapter = newsDetailAdapter
        this.offset = offset
        this.context = context
        this.newsId = newsId
    }

    override fun doInBackground(vararg params: Void): Void? {
        if (newsId != -1) {
            Log.e("moredetail", "" + offset)
            // Offset is the row position where the next page starts; the result replaces
            // newsdetail rather than adding to it.
            newsdetail = DbUtil.getDetailByNewsId(context, newsId, offset)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        detailAdapter.addMoreDetail(newsdetail)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetMoreDetailsAsyncTask> {
        override fun createFromParcel(parcel: Parcel): GetMoreDetailsAsyncTask {
            return GetMoreDetailsAsyncTask(parcel)
        }

        override fun newArray(size: Int): Array<GetMoreDetailsAsyncTask?> {
            return arrayOfNulls(size)
        }
    }
}
