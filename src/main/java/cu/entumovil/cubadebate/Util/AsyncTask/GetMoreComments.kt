/*
 * Fetches the next batch of comments for one news item in the background, then appends them to the
 * adapter once back on the UI thread.
 */
package cu.entumovil.cubadebate.Util.AsyncTask

import android.os.AsyncTask
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedComment
import cu.entumovil.cubadebate.UI.Adapters.CommentAdapter

class GetMoreComments(var commentAdapter : CommentAdapter, var offset:Int, var feedId: Int): AsyncTask<Void, Void, Void>(){
    var commentList : List<RssFeedComment> = ArrayList()
    override fun doInBackground(vararg params: Void): Void? {
        // Runs on a worker thread and only stores the rows; adapter changes wait for
        // onPostExecute.
        commentList = DbUtil.getCommentsByNewsId(commentAdapter.context, feedId, offset.toLong())!!
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        commentAdapter.addCommentBack(commentList)
    }
}
