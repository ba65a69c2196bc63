/*
 * Maps one comment on a news feed item to the news_comment table through ORMLite, linked to its
 * RssFeedModel by the news_id foreign key. The feed date is kept as the raw pubDate string and
 * parsed on demand by parsedPubDate. util_date holds a Date saved as text in a fixed year-first
 * pattern.
 */
package cu.entumovil.cubadebate.DB.Model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@DatabaseTable(tableName = RssFeedComment.TABLE_NAME)
class RssFeedComment {

    @DatabaseField(columnName = ID, generatedId = true)
    var id: Int? = null

    @DatabaseField(columnName = TITLE)
    var title: String? = null

    @DatabaseField(columnName = LINK)
    var link: String? = null

    @DatabaseField(columnName = CREATOR)
    var creator: String? = null

    @DatabaseField(columnName = PUB_DATE)
    var pubDate: String? = null

    @DatabaseField(columnName = DESCRIPTION)
    var description: String? = null

    @DatabaseField(columnName = NEWS_ID, foreign = true)
    var news: RssFeedModel? = null

    /**
     * DATE_STRING stores the Date as text in this pattern. Because the fields are zero-padded and
     * year-first, sorting the text sorts by time.
     */
    @DatabaseField(
        columnName = UTIL_DATE,
        dataType = DataType.DATE_STRING,
        format = "yyyy/MM/dd'T'HH:mm:ss"
    )
    var util_date: Date? = null

    /**
     * Builds a new English-locale formatter on every read and parses pubDate with it. A null or
     * differently shaped string makes parse throw, because nothing checks the value first.
     * Single-letter k, m and s accept one or two digits.
     */
    val parsedPubDate: Date
        get() {
            val dateFormat = SimpleDateFormat("EEE, dd LLL yyyy k:m:s Z", Locale.ENGLISH)
            return dateFormat.parse(pubDate)
        }

    companion object {
        /**
         * The class annotation reads this constant, so the table name is defined in one place.
         */
        const val TABLE_NAME = "news_comment"

        const val CREATOR = "creator"
        const val TITLE = "title"
        const val LINK = "link"
        const val DESCRIPTION = "description"
        const val PUB_DATE = "pub_date"
        const val UTIL_DATE = "util_date"
        const val ID = "id"
        const val NEWS_ID = "news_id"
    }
}
