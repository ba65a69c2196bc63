/*
 * Renders one news article in a RecyclerView as a list of typed elements: a header row, images
 * with captions, HTML blocks, plain paragraphs, table notices and links. Every row inflates the
 * same layout, and each bind shows one of its three sections (header, image or HTML) and hides the
 * other two according to the element's type. The list is held by reference and grows through
 * addMoreDetail. When paging is on, binding the middle row starts GetMoreDetailsAsyncTask with
 * this adapter and clears loadMoreDetail, so only one fetch is started per batch. Taps on the
 * share icon, the HTML text and the comment count go to onItemClickListener.
 */
package cu.entumovil.cubadebate.UI.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.Util.AsyncTask.GetMoreDetailsAsyncTask

import java.text.SimpleDateFormat

/**
 * The primary constructor leaves context uninitialized, so an adapter built only with it throws
 * UninitializedPropertyAccessException on the first inflate or bind.
 */
class NewsDetailAdapter() : RecyclerView.Adapter<NewsDetailAdapter.ViewHolder>() {

    /**
     * Used for inflation, resource colors and dimensions, Glide requests and starting the browser
     * intent from link rows.
     */
    private lateinit var context: Context
    /**
     * Stores the caller's list itself, not a copy, so addMoreDetail appends to that same list
     * object.
     */
    private var newsDetailList = mutableListOf<NewsDetailElement>()
    /**
     * Passed to GetMoreDetailsAsyncTask to say which article's details to fetch; it stays -1 only
     * when the secondary constructor is not used.
     */
    private var newsId = -1
    /**
     * Paging gate read in onBindViewHolder; it is cleared when a fetch starts and set again by
     * addMoreDetail.
     */
    private var loadMoreDetail = false
    var onItemClickListener: OnItemClickListener? = null

    /**
     * Receives the clicked child view and the holder's position, so one callback can tell the
     * share, text and comment taps apart by view id.
     */
    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }

    constructor(context: Context, newsDetailList: MutableList<NewsDetailElement>, fromRss: Boolean, newsId: Int) : this() {
        this.context = context
        this.newsDetailList = newsDetailList
        this.newsId = newsId
        // More rows are fetched only for lists that did not come from RSS and that start with
        // exactly 25 elements after the header row.
        loadMoreDetail = !fromRss && this.newsDetailList.size - 1 == 25
    }

    /**
     * All element types share one layout, so viewType is ignored. attachToRoot is false because
     * RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_news_detail, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return newsDetailList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        when (newsDetailList[position].type) {

        NewsDetailElement.TYPE_HEADER
        -> {

            // Holders are recycled across element types, so every branch sets all three section
            // visibilities. Otherwise a reused row could show a stale header or image.
            holder.headerLayout?.visibility = View.VISIBLE
            holder.imageLayout?.visibility = View.GONE
            holder.htmlLayout?.visibility = View.GONE

            // Sizes are read from the application on every bind, so calling setTextSize picks up
            // changed values when all rows rebind.
            holder.category?.textSize = CubadebateApplication.categorySize
            holder.newsTitle?.textSize = CubadebateApplication.titleSize
            holder.newsComments?.textSize = CubadebateApplication.commentSize
            holder.newsPubDate?.textSize = CubadebateApplication.pubDateSize
            holder.htmltext?.textSize = CubadebateApplication.abstracSize

            if (newsDetailList[position].category != null) {

                holder.category?.visibility = View.VISIBLE
                // Only the first two comma-separated categories are kept, and any "null" text is
                // removed. For example, "null,Cuba,Mundo" becomes ", Cuba".
                val categories = newsDetailList[position].category!!.split(",").toTypedArray()
                var categoryText = if (categories.size != 0) categories[0] else ""
                if (categories.size > 1) categoryText += ", " + categories[1]
                if (categoryText.contains("null")) {
                    categoryText = categoryText.replace("null", "")
                }
                holder.category?.text = categoryText

            } else
                holder.category?.visibility = View.GONE

            holder.newsTitle?.text = newsDetailList[position].title

            // The pattern uses the 12-hour "h", and AM/PM is worked out separately from the
            // 24-hour "H". For example, 15:05 gives "3:05 PM" and 00:30 gives "12:30 AM". The
            // month name follows the default locale.
            val postFormater = SimpleDateFormat("dd MMMM yyyy h:mm")
            val timeInHour = Integer.parseInt(SimpleDateFormat("H").format(newsDetailList[position].pubDate))
            var date = if (timeInHour >= 12) " PM" else " AM"
            date = postFormater.format(newsDetailList[position].pubDate) + date
            holder.newsPubDate?.text = date

            // A count of "0" hides the view, and any other value is shown as given. toInt throws
            // NumberFormatException on a non-numeric string.
            if (newsDetailList[position].comments_count != null) {
                val comments = newsDetailList[position].comments_count

                if (comments != null && comments.toInt() == 0) {
                    holder.newsComments?.visibility = View.GONE
                } else {
                    holder.newsComments?.visibility = View.VISIBLE
                    holder.newsComments?.text = newsDetailList[position].comments_count
                }
            } else
                holder.newsComments?.visibility = View.GONE
        }
        NewsDetailElement.TYPE_IMAGE
        -> {

            holder.headerLayout?.visibility = View.GONE
            holder.imageLayout?.visibility = View.VISIBLE
            holder.htmlLayout?.visibility = View.GONE

            // src must not be null here because of !!; an empty src hides the image but still
            // shows the caption logic below.
            if (newsDetailList[position].src!!.isEmpty()) {
                holder.detailImage?.visibility = View.GONE
            } else {
                holder.detailImage?.visibility = View.VISIBLE
                // The view's width is known only after layout, so sizing waits for the first
                // pre-draw. The lambda uses the position from bind time.
                holder.detailImage?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {

                        val imageWidth = newsDetailList[position].width
                        val imageHeight = newsDetailList[position].height

                        if (imageWidth != null && imageHeight != null && imageWidth != 0) {

                            // The height follows the source aspect ratio. For example, an 800x600
                            // image in a 400px-wide view gives a ratio of 0.75 and a height of
                            // 300px.
                            val aspectRatio = imageHeight
                                    .toFloat() / imageWidth

                            var imageViewWidth =
                                holder.detailImage!!.getWidth()

                            var imageViewHeight = ((imageViewWidth
                                    * aspectRatio))

                            val params = holder.detailImage?.getLayoutParams() as ViewGroup.MarginLayoutParams

                            params.width = imageViewWidth
                            params.height = Math.round(imageViewHeight)
                            holder.detailImage?.setLayoutParams(params)
                            holder.detailImage?.scaleType = ImageView.ScaleType.FIT_XY

                            val requestOpt = RequestOptions()
                            requestOpt.placeholder(R.drawable.ic_news_empty)
                            Glide.with(context)
                                .load(Uri.parse(newsDetailList[position].src)).apply(requestOpt)
                                .into(holder.detailImage!!)
                        } else {
                            // A recycled holder would otherwise keep the previous row's picture.
                            Glide.with(context).clear(holder.detailImage!!)
                        }
                        // The listener removes itself so it runs once per bind. Returning false
                        // cancels this draw so the new layout params apply in the next pass.
                        holder.detailImage?.viewTreeObserver?.removeOnPreDrawListener(this)
                        return false
                    }
                })
            }

            // For image elements the html field holds the caption text, shown at the
            // publication-date size.
            if (newsDetailList[position].html != null) {

                holder.imageAlt?.textSize = CubadebateApplication.pubDateSize
                holder.imageAlt?.visibility = View.VISIBLE

                // API 24 and above take the mode flag; older releases only have the
                // single-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    holder.imageAlt?.text = Html.fromHtml(newsDetailList[position].html,Html.FROM_HTML_MODE_COMPACT)
                else
                    holder.imageAlt?.text = Html.fromHtml(newsDetailList[position].html)
            } else
                holder.imageAlt?.visibility = View.GONE
        }
        NewsDetailElement.TYPE_HTML
        -> {
            holder.headerLayout?.visibility = View.GONE
            holder.imageLayout?.visibility = View.GONE
            holder.htmlLayout?.visibility = View.VISIBLE
            holder.htmltext?.setBackgroundColor(context.resources.getColor(R.color.md_white_1000))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                holder.htmltext?.text = Html.fromHtml(newsDetailList[position].html,Html.FROM_HTML_MODE_COMPACT)
            else
                holder.htmltext?.text = Html.fromHtml(newsDetailList[position].html)

            holder.htmltext?.setBackgroundColor(Color.WHITE)
            // An "h3" tag, in any letter case, is styled as an in-article heading in the primary
            // color. Every other tag uses body styling, and a null tag uses the 8sp dimension
            // resource.
            if (newsDetailList[position].tag != null) {
                val string = newsDetailList[position].tag!!
                if (string.toLowerCase() == "h3") {
                    holder.htmltext?.setTextColor(context.resources.getColor(R.color.colorPrimary))
                    holder.htmltext?.textSize = CubadebateApplication.innerTitleSize
                } else {
                    holder.htmltext?.setTextColor(context.resources.getColor(R.color.md_grey_800))
                    holder.htmltext?.textSize = CubadebateApplication.abstracSize
                }
            } else {
                holder.htmltext?.setTextColor(context.resources.getColor(R.color.md_grey_800))
                holder.htmltext?.textSize = context.resources.getDimension(R.dimen.text_size_8sp)
            }
        }
        // Paragraph text is set as given, without HTML parsing, so any markup in it would show as
        // literal characters.
        NewsDetailElement.TYPE_P
        -> {

            holder.headerLayout?.visibility = View.GONE
            holder.imageLayout?.visibility = View.GONE
            holder.htmlLayout?.visibility = View.VISIBLE
            holder.htmltext?.setBackgroundColor(context.resources.getColor(R.color.md_white_1000))
            holder.htmltext?.setTextColor(context.resources.getColor(R.color.md_grey_800))
            holder.htmltext?.textSize = CubadebateApplication.abstracSize

            holder.htmltext?.setBackgroundColor(Color.WHITE)
            holder.htmltext?.text = newsDetailList[position].html
        }
        // Tables are not rendered; the row only shows a notice followed by the table's src URL.
        NewsDetailElement.TYPE_TABLE//<a class="elementtable"></a>
        -> {
            setToElementTableOrA(holder)
            holder.htmltext?.text = "Para ver los detalles de la tabla vaya al siguiente link: " + newsDetailList[position].src
            holder.htmltext?.setBackgroundColor(context.resources.getColor(R.color.md_grey_100))
        }
        // The HTML is parsed first, and then the first match of link_text in the shown text
        // becomes a tappable span. For example, with "Lea más aquí" and link_text "aquí", the span
        // covers offsets 8 to 12.
        NewsDetailElement.TYPE_A//<a></a>
        -> {
            setToElementTableOrA(holder)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                holder.htmltext?.text = Html.fromHtml(newsDetailList[position].html,Html.FROM_HTML_MODE_COMPACT)
            }
            else
                holder.htmltext?.text = Html.fromHtml(newsDetailList[position].html)

            val ssb = Spannable.Factory.getInstance()
                .newSpannable(holder.htmltext?.text)

            val linkTextColor = TextPaint()
            linkTextColor.linkColor = context.resources.getColor(R.color.accent)

            val noUnderline = UnderlineSpan()
            noUnderline.updateDrawState(linkTextColor)

            val uri = newsDetailList[position].link_text.toString()

            // When link_text does not appear in the shown text, no span is added and the row shows
            // only the parsed HTML.
            if (holder.htmltext!!.text.contains(uri)) {
                ssb.setSpan(noUnderline, holder.htmltext!!.text.indexOf(uri), holder.htmltext!!.text.indexOf(uri) + newsDetailList[position].link_text!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                val clickable = object : ClickableSpan() {
                    override fun onClick(widget: View?) {

                        // Opens the element's src, not the matched text, with whatever app handles
                        // ACTION_VIEW for that URI.
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse(newsDetailList[position].src)
                        context.startActivity(browserIntent)
                    }
                }

                ssb.setSpan(clickable, holder.htmltext!!.text.indexOf(uri), holder.htmltext!!.text.indexOf(uri) + newsDetailList[position].link_text!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            holder.htmltext?.text = ssb
            // Without LinkMovementMethod, the TextView would not send touches to the ClickableSpan
            // and the link would do nothing.
            holder.htmltext?.movementMethod = LinkMovementMethod.getInstance()
        }
    }//End when


        // Fires while the flag is set and the middle row is bound, e.g. 26 rows means position 13.
        // It passes the count of detail rows, without the header, to the task and clears the flag
        // until addMoreDetail sets it from the batch that arrives.
        if (loadMoreDetail && position == newsDetailList.size / 2) {
            GetMoreDetailsAsyncTask(this, newsDetailList.size - 1L, context, newsId).execute()
            loadMoreDetail = false
        }

    }//Fin onBindViewHolder

    /**
     * Common styling for table and link rows; callers set the text and background afterwards.
     */
    private fun setToElementTableOrA(holder: ViewHolder) {
        holder.headerLayout?.visibility = View.GONE
        holder.imageLayout?.visibility = View.GONE
        holder.htmlLayout?.visibility = View.VISIBLE
        holder.htmltext?.setTextColor(context.resources.getColor(R.color.md_grey_800))
        holder.htmltext?.textSize = context.resources.getDimension(R.dimen.text_size_8sp)
    }


    /**
     * An inner class, so click handling can reach the adapter's onItemClickListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Each view lookup happens once per holder. The fields are nullable, so each bind branch
         * updates only the views that exist.
         */
        var headerLayout: LinearLayout? = itemView?.findViewById(R.id.news_header)
        var category: TextView? = itemView?.findViewById(R.id.category)
        var newsTitle: TextView? = itemView?.findViewById(R.id.news_title)
        var newsPubDate: TextView? = itemView?.findViewById(R.id.news_pubdate)
        var newsComments: TextView? = itemView?.findViewById(R.id.news_comment)
        var shareNews: ImageView? = itemView?.findViewById(R.id.share_news)
        var imageLayout: LinearLayout? = itemView?.findViewById(R.id.layout_image)
        var detailImage: ImageView? = itemView?.findViewById(R.id.detail_image)
        var imageAlt: TextView? = itemView?.findViewById(R.id.image_alt)
        var htmlLayout: LinearLayout? = itemView?.findViewById(R.id.html_layout)
        var htmltext: TextView? = itemView?.findViewById(R.id.html_text)

        /**
         * The three clickable views share this holder as their listener and are told apart in the
         * callback by view.
         */
        init {
            shareNews?.setOnClickListener(this)
            htmltext?.setOnClickListener(this)
            newsComments?.setOnClickListener(this)
        }

        /**
         * Reports the holder's position at click time and does nothing when no listener is set.
         */
        override fun onClick(v: View?) {
            if (onItemClickListener != null)
                onItemClickListener?.OnItemClick(v!!, this.position)
        }


    }

    /**
     * Rebinds every row so the font sizes read from CubadebateApplication in onBindViewHolder take
     * effect.
     */
    fun setTextSize() {
        notifyDataSetChanged()
    }

    //Para cargar mas noticias
    fun addMoreDetail(newsdetail: List<NewsDetailElement>) {
        // Appends to the shared list, after the rows already shown.
        newsDetailList.addAll(newsdetail)
        // A batch of 24 or more re-arms paging, and a shorter one stops it. For example, 25 new
        // rows allow another fetch and 10 do not. The first load instead needs exactly 25 rows
        // after the header.
        loadMoreDetail = newsdetail.size >= 24
        Log.e("moredetail", "" + loadMoreDetail)
        // A full rebind follows, so the new middle row triggers the next fetch. For example, 26 +
        // 25 = 51 rows puts the trigger at position 25, which fires at once if that row is on
        // screen.
        notifyDataSetChanged()
    }
}
