/*
 * Supplies the rows of the widget's news list. It loads all news from DbUtil when built with a
 * context and intent, and again on each onDataSetChanged. Each item becomes a RemoteViews row with
 * its title, a source icon, up to two categories and a formatted date. Each row also gets a
 * fill-in intent that merges into the list's click template, and row ids are the positions.
 */
package cu.entumovil.cubadebate.UI.TitularWidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.UI.Activities.NewsDetailActivity
import java.text.SimpleDateFormat
import java.util.ArrayList

class ListProvider : RemoteViewsService.RemoteViewsFactory, Parcelable {
    var titularList: List<RssFeedModel> = ArrayList()
    private var applicationContext: Context? = null
    private var intent: Intent? = null
    var appWidgetId: Int? = null

    constructor()

    constructor(parcel: Parcel) : this()

    constructor(applicationContext: Context?, intent: Intent?) {
        this.applicationContext = applicationContext
        this.intent = intent
        // Defaults to 0 when the intent lacks the widget id, and is null only when the intent
        // itself is null.
        appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        populateListItem()
    }

    private fun populateListItem() {
        // Requires applicationContext to be non-null, and only the two-argument constructor sets
        // it.
        titularList = DbUtil.getAllNews(applicationContext!!)!!
    }

    override fun onCreate() {
    }

    override fun onDataSetChanged() {
        populateListItem()
    }

    override fun onDestroy() {}
    override fun getCount(): Int {
        return titularList.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        val remoteView =
            RemoteViews(applicationContext?.packageName, R.layout.widget_item_layout)
        val model = titularList[position]
        remoteView.setTextViewText(R.id.widget_item_text, model.title)
        // A null source or any source other than 0 is shown as a feed item, while source 0 gets
        // the message icon and an empty category.
        if (model.source == null || model.source != 0) {
            remoteView.setImageViewResource(R.id.source_icon, R.drawable.baseline_rss_feed_black_24)
            if (model.category != null) {
                // Only the first two comma-separated categories are shown, so "a,b,c" becomes "a,
                // b".
                val categories: List<String>? = model.category?.split(",")
                var categoriesText = ""
                if (categories?.size != 0) {
                    categoriesText = categories!![0]
                }
                if (categories!!.size > 1) {
                    categoriesText = categoriesText + ", " + categories[1]
                }
                // Removes the literal text "null", so categories "null,Cuba" display as ", Cuba".
                categoriesText = if (categoriesText.contains("null")) {
                    categoriesText.replace("null", "")
                } else {
                    categoriesText
                }
                remoteView.setTextViewText(R.id.category, categoriesText)
            } else remoteView.setTextViewText(R.id.category, "")
        } else {
            remoteView.setImageViewResource(R.id.source_icon, R.drawable.baseline_textsms_black_24)
            remoteView.setTextViewText(R.id.category, "")
        }
        // The h pattern is a 12-hour hour, so the suffix comes from the separate 0-23 hour: a
        // 15:05 date prints as "... 3:05 PM".
        val dateFormat = SimpleDateFormat("dd MMMM yyyy h:mm")
        // Hour of day 0-23, used to pick the AM/PM suffix
        val hourFormat = SimpleDateFormat("H")
        val hour = Integer.valueOf(hourFormat.format(model.pubDate))
        val amPm: String
        amPm = if (hour >= 12) {
            " PM"
        } else {
            " AM"
        }
        remoteView.setTextViewText(R.id.news_pubdate, dateFormat.format(model.pubDate) + amPm)
        val bundle = Bundle()
        // The position tells the click target which row was tapped, and the model itself is
        // attached only when source is 1.
        bundle.putInt(CubadebateApplication.WIDGET_ITEM_ID, position)
        if (model.source != null && model.source == 1) bundle.putSerializable(
            NewsDetailActivity.NEWS,
            model
        )
        val fillInIntent = Intent()
        fillInIntent.putExtras(bundle)
        // The host merges this with the pending intent template that WidgetProvider sets on
        // widget_list.
        remoteView.setOnClickFillInIntent(R.id.main_item, fillInIntent)
        return remoteView
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        Log.e("type_count", " count " + titularList.size)
        // Every row inflates widget_item_layout, so there is one view type whatever the count.
        return 1
    }

    override fun getItemId(position: Int): Long {
        // Ids equal row positions, so with hasStableIds true a row's id follows its index in the
        // currently loaded list.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * The Parcelable support keeps no state: writeToParcel writes nothing, and createFromParcel
     * returns an instance with an empty list and no context.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object CREATOR : Parcelable.Creator<ListProvider> {
        override fun createFromParcel(parcel: Parcel): ListProvider {
            return ListProvider(parcel)
        }

        override fun newArray(size: Int): Array<ListProvider?> {
            return arrayOfNulls(size)
        }
    }
}
