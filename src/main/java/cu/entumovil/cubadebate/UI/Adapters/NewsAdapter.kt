/*
 * Binds RSS news items to a RecyclerView list and loads more pages as the user scrolls. Each row
 * is bound according to its source. Source 0 shows a comment icon with only the title and date.
 * Any other source shows the abstract as HTML, the comment count, the category and an image sized
 * to its aspect ratio. Paging is controlled by offset, which is reset whenever items are added or
 * replaced. Items reloaded from the database are swapped in place through UpdateElementWithId, and
 * taps are forwarded through OnItemClickListener.
 */
package cu.entumovil.cubadebate.UI.Adapters

import android.content.Context
import android.net.Uri
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.Util.AsyncTask.GetNewsAsyncTask
import cu.entumovil.cubadebate.Util.Listener.NewsChangeListener

import java.text.SimpleDateFormat

/**
 * Also acts as the NewsChangeListener, so that a single changed item can be reloaded by its id.
 */
class NewsAdapter() : RecyclerView.Adapter<NewsAdapter.ViewHolder>(), NewsChangeListener {



    private var localHolder: ViewHolder? = null
    var onItemClickListener: OnItemClickListener? = null
    var newsList: List<RssFeedModel> = ArrayList()
    var context: Context? = null
    /**
     * Set only by the three-argument constructor, and passed to GetNewsAsyncTask when the next
     * page is requested.
     */
    private lateinit var category: String


    /**
     * Count of loaded items. It is the start point of the next page request and also the guard
     * that blocks repeated requests.
     */
    private var offset: Long = 0


    /**
     * The list is kept by reference, not copied. It must stay mutable because addNews, addMoreNews
     * and UpdateElementWithId cast it to MutableList.
     */
    constructor(context: Context, newsList: MutableList<RssFeedModel>, category: String) : this() {
        this.context = context
        this.newsList = newsList
        this.category = category
        offset = newsList.size.toLong()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_news, parent, false))
    }

    override fun getItemCount(): Int {
        return this.newsList.size
    }

    /**
     * Sizes come from the application-wide values on every bind, so calling setTextSize, which
     * rebinds all rows, applies new sizes.
     */
    private fun setTextViewsSize(holder: ViewHolder?) {
        holder?.newsTitle?.setTextSize(CubadebateApplication.titleSize)
        holder?.newsComments?.setTextSize(CubadebateApplication.commentSize)
        holder?.newsAbstrac?.setTextSize(CubadebateApplication.abstracSize)
        holder?.newsPubDate?.setTextSize(CubadebateApplication.pubDateSize)
        holder?.category?.setTextSize(CubadebateApplication.categorySize)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        localHolder = holder

        holder.newsTitle?.text = newsList[position].title


        // "MMMM" prints the full month name in the default locale.
        val dateFormat = SimpleDateFormat("dd MMMM yyyy h:mm")
        // "H" gives the hour of day from 0 to 23; dateFormat prints a 12-hour "h" with no marker, so
        // the suffix is added here, e.g. 15:30 prints as "3:30 PM".
        val hourFormat = SimpleDateFormat("H")
        var AMPM = " AM"
        val hour = hourFormat.format(newsList[position]?.pubDate).toInt()
        if (hour >= 12) AMPM = " PM"
        holder.newsPubDate?.text = dateFormat.format(newsList[position]?.pubDate).toString().plus(AMPM)



        // A source of 0 marks a comment-style item: it gets the comment icon, and its abstract,
        // image, category and count are hidden.
        if(newsList[position].source != null &&
                newsList[position].source == 0){


            holder.shadeSource?.setBackgroundDrawable(context?.resources?.getDrawable(R.drawable.baseline_textsms_black_24))

            holder.newsAbstrac?.visibility = View.GONE
            holder.newsImage?.visibility = View.GONE
            holder.category?.visibility = View.GONE
            holder.newsComments?.visibility = View.GONE

        }else{


            // The count is hidden when it is null or zero; for example, "0" hides it and "12"
            // shows "12".
            if(newsList[position].comments_count != null){

                if(newsList[position].comments_count?.toInt() == 0){
                    holder.newsComments?.visibility = View.GONE

                }else{

                    holder.newsComments?.visibility = View.VISIBLE
                    holder.newsComments?.text = newsList[position].comments_count

                }
            }else{
                holder.newsComments?.visibility = View.GONE

            }


            // Holders are recycled, so views hidden for a source-0 row must be made visible again
            // here.
            holder.newsImage?.visibility = View.VISIBLE
            holder.newsAbstrac?.visibility = View.VISIBLE



            // The two-argument fromHtml exists from API 24 (N); older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                holder.newsAbstrac?.text = Html.fromHtml(newsList[position]?.description, Html.FROM_HTML_MODE_COMPACT)

            } else {

                holder.newsAbstrac?.text = Html.fromHtml(newsList[position]?.description)

            }







            holder.shadeSource?.setBackgroundDrawable(context?.resources?.getDrawable(R.drawable.baseline_rss_feed_black_24))
            // A null or empty image URL hides the image view.
            if (newsList[position].image == null) {

                holder.newsImage?.visibility = View.GONE

            } else {

                if (newsList[position].image?.length == 0) {

                    holder.newsImage?.visibility = View.GONE

                } else {

                    holder.newsImage?.visibility = View.VISIBLE

                    // Sizing is done in a pre-draw callback because the view's measured width is
                    // known only after layout.
                    var observer: ViewTreeObserver? = holder.newsImage?.viewTreeObserver
                    observer?.apply {
                        if (observer != null) {
                            observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                                override fun onPreDraw(): Boolean {

                                    var width = newsList[position]?.width
                                    var height = newsList[position]?.height
                                    // When a dimension is missing or the width is zero, no sizing
                                    // or loading is done, and the view stays visible but empty.
                                    if (width == null || height == null || width == 0) {

                                    } else {

                                        // Scale the view height to keep the image's aspect ratio at the measured width
                                        var ratio: Float = height.toFloat() / width.toFloat()

                                        // Example: a 600x400 image gives a ratio of 0.667, so a
                                        // view 900 px wide gets a height of 600.
                                        val mod = holder.newsImage!!.width * ratio

                                        var params: ViewGroup.MarginLayoutParams = holder.newsImage?.layoutParams as ViewGroup.MarginLayoutParams
                                        params.width = holder?.newsImage!!.width
                                        params.height = Math.round(mod)

                                        holder.newsImage?.layoutParams = params
                                        holder.newsImage?.scaleType = ImageView.ScaleType.FIT_XY

                                        val options = RequestOptions()
                                        options.placeholder(R.drawable.ic_news_empty)
                                        // Glide loads the URL into the resized view and shows
                                        // ic_news_empty until the image arrives.
                                        Glide.with(context!!)
                                                .load(Uri.parse(newsList[position]?.image)).apply(options)
                                                .into(holder.newsImage!!)

                                    }



                                    // The listener removes itself so it runs once per bind.
                                    // Returning false cancels this frame, so the next draw uses
                                    // the new layout params.
                                    holder.newsImage?.viewTreeObserver?.removeOnPreDrawListener(this)

                                    return false
                                }
                            })
                        }
                    }


                }


            }


            if (newsList[position]?.category != null) {

                holder.category?.visibility = View.VISIBLE
                // Only the first two comma-separated categories are shown. For example,
                // "Cuba,Deportes,Mundo" becomes "Cuba, Deportes".
                val listAdapterCategory = newsList[position]?.category?.split(",")
                var newString = ""
                var categoryName = ""

                if (listAdapterCategory != null) {
                    if (listAdapterCategory.size == 0) {
                        categoryName = ""
                    } else {
                        categoryName = listAdapterCategory!![0]

                    }
                }


                if (listAdapterCategory!!.size > 1) {
                    newString = categoryName + ", " + listAdapterCategory!![1]
                } else {
                    newString = categoryName
                }

                // Literal "null" text is removed; for example, "null,Cuba" becomes ", Cuba".
                if (newString.contains("null")) {
                    newString = newString.replace("null", "")
                }

                holder.category?.text = newString
            } else {
                holder.category?.visibility = View.GONE
            }



    }

        setTextViewsSize(holder)
        //CARGA LA SIGUIENTE LISTA
        if (position == newsList.size / 2 && newsList.size != 0 && newsList.size >= offset) {

            // Example: with 20 items loaded and offset 20, binding position 10 requests the page
            // that starts at 20. The offset then becomes 21, so 20 >= 21 fails until addMoreNews
            // resets it.
            GetNewsAsyncTask(this, this.offset, this.category).execute()
            // Past the list size until addMoreNews, so the page is not requested again meanwhile.
            this.offset = newsList.size + 1L

        }




    }

    /**
     * New items are placed at the front. The offset is reset to the new size so paging starts
     * after all loaded items.
     */
    fun addNews(feedList: List<RssFeedModel>?) {
        (newsList as MutableList<RssFeedModel>).addAll(0, feedList!!)
        this.offset = newsList.size.toLong()
        notifyDataSetChanged()
    }

    /**
     * Replaces the list reference. Later appends cast it to MutableList, so the list passed in
     * must be mutable.
     */
    fun setNews(feedList: List<RssFeedModel>?) {
        this.newsList = feedList!!
        this.offset = newsList.size.toLong()
        notifyDataSetChanged()
    }

    /**
     * Only the first item with this id is reloaded from the database.
     */
    override fun UpdateElementWithId(newsId: Int) {

        // Linear scan. The item is replaced by a fresh database copy, and the !! throws if DbUtil
        // returns null.
        for (i in 0 until newsList.size) {

            if (newsList.get(i).id != null && newsList.get(i).id == newsId) {

                (newsList as MutableList<RssFeedModel>)[i] = DbUtil.getNewsById(context!!, newsList.get(i).id!!)!!

                // Only that row is rebound, so the other rows keep their state.
                notifyItemChanged(i)

                break

            }
        }
    }

    /**
     * Appends the page fetched by GetNewsAsyncTask. Setting offset to the new size reopens the
     * paging guard for the next midpoint.
     */
    fun addMoreNews(newsList: ArrayList<RssFeedModel>) {

        (this.newsList as MutableList<RssFeedModel>).addAll(newsList)
        notifyDataSetChanged()
        this.offset = this.newsList.size.toLong()
    }


    /**
     * Declared inner so that clicks can reach the adapter's onItemClickListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {


        var category: TextView? = null
        var newsTitle: TextView? = null
        var newsImage: ImageView? = null
        var newsAbstrac: TextView? = null
        var newsPubDate: TextView? = null
        var newsComments: TextView? = null
        var shareNews: ImageView? = null

        var shadeSource: ImageView? = null



        init {


            category = itemView?.findViewById(R.id.category)
            newsTitle = itemView?.findViewById(R.id.news_title)
            newsImage = itemView?.findViewById(R.id.news_image)
            newsAbstrac = itemView?.findViewById(R.id.news_abstrac)
            newsPubDate = itemView?.findViewById(R.id.news_pubdate)
            newsComments = itemView?.findViewById(R.id.news_comment)
            shareNews = itemView?.findViewById(R.id.share_news)
            shadeSource = itemView?.findViewById(R.id.shade_source)





            newsTitle?.setOnClickListener(this)
            newsImage?.setOnClickListener(this)
            newsAbstrac?.setOnClickListener(this)
            newsComments?.setOnClickListener(this)
            shareNews?.setOnClickListener(this)



        }

        /**
         * Title, image, abstract, comments and share taps all go to one callback, and the receiver
         * tells them apart by the view. The position is read when the tap happens.
         */
        override fun onClick(v: View?) {
            if (onItemClickListener != null)
                onItemClickListener?.OnItemClick(v!!, position)
        }
    }

    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }


    // FUNCIÓN PARA ACTUALIZAR EL TAMAÑO DE LOS TEXTVIEW
    fun setTextSize() {
        // Rebinding every row makes onBindViewHolder call setTextViewsSize with the current sizes.
        notifyDataSetChanged()
    }
}
