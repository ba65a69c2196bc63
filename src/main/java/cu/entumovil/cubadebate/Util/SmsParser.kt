/*
 * Turns the text of an SMS into headlines. processMessage splits body into lines and keeps those
 * that start with a dash. It saves each one as a RssFeedModel with source 0 and the current time,
 * then refreshes the widget, posts an SMS notification with the count, and passes the saved list
 * to the application's SMS listener if one is set. body must be set before the call, and
 * originatingAddress can tag the headlines with a category.
 */
package cu.entumovil.cubadebate.Util

import android.content.Context

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.R

import java.util.Date

class SmsParser {

    var body: String? = null
    var date: Date? = null
    /**
     * Compared with "cddeporte" to file the headlines under Deportes.
     */
    var originatingAddress: String = ""
    var subsDate: String? = null
    var phoneNumber: String? = null
    private lateinit var context: Context

    constructor(context: Context) {
        this.context = context
    }

    // Without a context of its own, this parser saves and notifies through the application.
    constructor(body: String, date: Date, group: String) : this(CubadebateApplication.application!!) {
        this.body = body
        this.subsDate = group
        this.date = date
    }

    fun processMessage() {

        // A null body makes the size check below throw, so body is required.
        val messageParts: List<String>? = this.body?.split("\n")
        var detail: String?
        var index = messageParts?.size?.minus(1)
        val newsList = ArrayList<RssFeedModel>()

        // Las líneas se recorren desde la última hasta la primera
        (0 until messageParts?.size!!).forEach { i ->

            detail = messageParts[index!!]
            index = index?.minus(1)

            // Solo las líneas que empiezan con "-" son titulares
            if (detail != null && detail!!.startsWith("-")) {
                val model = RssFeedModel()
                model.source = 0
                // For a body of "Resumen\n-A\n-B", B is saved first and then A, each without its
                // dash, and "Resumen" is skipped.
                model.title = detail!!.substring(1)
                model.pubDate = Date()
                model.util_date = Date()
                model.created_date = Date()

                if (originatingAddress == "cddeporte")
                    model.category = "Deportes"

                val news: RssFeedModel? = DbUtil.saveNews(context, model)
                if (news != null) newsList.add(news)
            }
        }

        Util.updateWidget(context)
        // The notification is posted even when nothing was saved, for example "Tiene 0 titulares
        // nuevos."
        var message = "Tiene ${newsList.size}"
        message += if (newsList.size == 1) " titular nuevo." else " titulares nuevos."

        Util.showNotification(context, message, R.drawable.ic_notification_sms, newsList.size, CubadebateApplication.NOTIFICATION_ID_SMS)

        if (CubadebateApplication.smsParserListener != null) CubadebateApplication.smsParserListener?.onFinishSmsParser(newsList)
    }
}
