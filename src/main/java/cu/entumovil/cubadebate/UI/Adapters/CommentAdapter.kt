/*
 * Binds a feed's comments to RecyclerView rows and loads more of them in pages. Each row shows a
 * title, an HTML description and a publish date with an AM/PM suffix, with text sizes read from
 * application-wide settings on every bind. Paging is driven by loadMore: binding the middle row
 * starts GetMoreComments, and addCommentBack appends the page and enables paging again only if a
 * full page of 24 came back. addComments inserts items at the front and turns paging off. The
 * Parcelable part writes nothing, and the parcel constructor leaves an empty list, feed id -1 and
 * no context.
 */
package cu.entumovil.cubadebate.UI.Adapters

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.Model.RssFeedComment
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.Util.AsyncTask.GetMoreComments

import java.text.SimpleDateFormat

class CommentAdapter(): RecyclerView.Adapter<CommentAdapter.ViewHolder>(), Parcelable {

    interface OnItemClickListener {
        fun onItemClick(position : Int, v : View)
    }

    /**
     * Only the send view in each row reports clicks here.
     */
    var onItemClickListener: OnItemClickListener? = null
    var commentList: MutableList<RssFeedComment> = arrayListOf()
    private var feedId = -1
    /**
     * Page size. A list of exactly 24 suggests more may exist, while 10 means the last page was
     * reached.
     */
    private val offset_comp = 24
    var loadMore = false
    //Variable de contexto del adaptador.
    lateinit var context: Context

    constructor(parcel: Parcel) : this()

    //Constructor del adapador.
    constructor(context: Context, cList: MutableList<RssFeedComment>,fId:Int) : this() {
        this.context = context
        this.commentList = cList
        loadMore = commentList.size == offset_comp
        this.feedId = fId
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(R.layout.item_comment, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return commentList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        // Sizes are read at bind time, so calling setTextSize (a full notifyDataSetChanged)
        // applies new global sizes to every row.
        viewHolder.commentTitle?.setTextSize(CubadebateApplication.titleSize)
        viewHolder.commentText?.setTextSize(CubadebateApplication.abstracSize)


        viewHolder.commentTitle?.setText(commentList.get(i).title)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewHolder.commentText?.setText(Html.fromHtml(commentList.get(i).description,
                    Html.FROM_HTML_MODE_COMPACT))
        }

        else {
            viewHolder.commentText?.setText(Html.fromHtml(commentList.get(i).description))
        }

        // The pattern uses the 12-hour "h" with no marker, so the suffix is worked out separately.
        // At 15:05, "H" gives 15, which is at least 12, so "3:05 PM" is shown; at 00:30 it shows
        // "12:30 AM".
        val format: SimpleDateFormat = SimpleDateFormat("dd MMMM yyyy h:mm")
        var hourFormat: SimpleDateFormat = SimpleDateFormat("H")
        var hour = hourFormat.format(commentList.get(i)?.parsedPubDate).toInt()

        var AMPM = " AM"

        if(hour >= 12) AMPM = " PM"

        viewHolder.commentPubDate?.setText(format.format(commentList.get(i)?.parsedPubDate)+AMPM)
        // Binding the middle item asks for the next page, for example position 12 of 24. The
        // current list size is passed as the offset, and paging waits until addCommentBack.
        if(loadMore && i == commentList.size/2) {
            GetMoreComments(this, commentList.size, feedId).execute()
            loadMore = false
        }
    }



    fun addComments(list: List<RssFeedComment>) {
        // New items go in at index 0, ahead of the existing ones, and this path also stops further
        // paging.
        this.commentList.addAll(0,list)
        loadMore = false
        notifyDataSetChanged()
    }

    fun addCommentBack(list: List<RssFeedComment>) {
        this.commentList.addAll(list)
        // A short page, for example 10 items, leaves loadMore false, so the middle-row trigger
        // stops for good.
        loadMore = list.size >= offset_comp
        notifyDataSetChanged()
    }
    fun setTextSize(){
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var commentTitle: TextView? = itemView?.findViewById(R.id.comment_title)
        var commentText: TextView? = itemView?.findViewById(R.id.comment_text)
        var commentPubDate: TextView? = itemView?.findViewById(R.id.comment_pubdate)
        var commentSend: TextView? = itemView?.findViewById(R.id.send_comment)
        init {
            commentSend?.setOnClickListener(this)
        }

        /**
         * Reports the row position together with the clicked view, and does nothing if no listener
         * is set.
         */
        override fun onClick(v: View?) {
            if (onItemClickListener != null)
                onItemClickListener?.onItemClick(position,v!!)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel goes through the parcel constructor, so a restored adapter holds no
     * comments and no context until they are set again.
     */
    companion object CREATOR : Parcelable.Creator<CommentAdapter> {
        override fun createFromParcel(parcel: Parcel): CommentAdapter {
            return CommentAdapter(parcel)
        }

        override fun newArray(size: Int): Array<CommentAdapter?> {
            return arrayOfNulls(size)
        }
    }
}
