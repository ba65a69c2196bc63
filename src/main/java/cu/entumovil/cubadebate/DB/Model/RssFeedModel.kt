/*
 * Holds one news feed item as read from RSS and as stored by ORMLite. Its comments and body pieces
 * are foreign collections that point back to it through their news_id columns. There is no
 * DatabaseTable annotation, so ORMLite's default table name from the class is used. Three Date
 * fields are kept as text, each in its own pattern, and several constants reuse RSS element names
 * as column names.
 */
package cu.entumovil.cubadebate.DB.Model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import java.io.Serializable
import java.util.Collection
import java.util.Date

class RssFeedModel : Serializable {

    /**
     * With generatedId, ORMLite assigns the key on insert. Child rows reference this value through
     * news_id.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    var id: Int? = null

    @DatabaseField(columnName = TITLE)
    var title: String? = null

    @DatabaseField(columnName = COMMENTS_COUNT)
    var comments_count: String? = null

    @DatabaseField(columnName = COMMENTRSS)
    var comment_rss: String? = null

    @DatabaseField(columnName = DESCRIPTION)
    var description: String? = null

    @DatabaseField(columnName = FULL_DESCRIPTION)
    var full_description: String? = null

    @DatabaseField(columnName = CATEGORY)
    var category: String? = null

    /**
     * DATE_STRING saves and loads this Date as text in the given pattern, so any value read back
     * must match that pattern.
     */
    @DatabaseField(
        columnName = PUBDATE,
        dataType = DataType.DATE_STRING,
        format = "EEE, dd LLL yyyy k:m:s +SSSS"
    )
    var pubDate: Date? = null

    @DatabaseField(columnName = LINK)
    var link: String? = null

    /**
     * This is not a column. ORMLite fills it from RssFeedComment rows whose news_id equals this
     * id. It is lazy by default, so iterating it queries the database.
     */
    @ForeignCollectionField(columnName = COMMENTS)
    var comments: Collection<RssFeedComment>? = null

    @DatabaseField(columnName = IMAGE)
    var image: String? = null

    @DatabaseField(columnName = SOURCE)
    var source: Int? = null

    /**
     * Same mechanism for NewsDetailElement rows, which make up the article body.
     */
    @ForeignCollectionField(columnName = DETAILS)
    var details: Collection<NewsDetailElement>? = null

    @DatabaseField(columnName = WIDTH)
    var width: Int? = null

    @DatabaseField(columnName = HEIGHT)
    var height: Int? = null

    @DatabaseField(
        columnName = UTIL_DATE,
        dataType = DataType.DATE_STRING,
        format = "yyyy/MM/dd'T'HH:mm:ss"
    )
    var util_date: Date? = null

    /**
     * Only year, month and day are kept, so items saved on the same day get equal created_date
     * values after loading.
     */
    @DatabaseField(
        columnName = CREATED_DATE,
        dataType = DataType.DATE_STRING,
        format = "yyyy/MM/dd"
    )
    var created_date: Date? = null

    /**
     * Some values copy RSS namespace element names such as slash:comments. The annotations above
     * use the same strings as column names.
     */
    companion object {
        const val CATEGORY = "category"
        const val DESCRIPTION = "description"
        const val FULL_DESCRIPTION = "full_description"
        const val COMMENTS = "comments_field"
        const val COMMENTS_COUNT = "slash:comments"
        const val COMMENTRSS = "wfw:commentRss"
        const val LINK = "link"
        const val PUBDATE = "pubDate"
        const val CREATOR = "dc:creator"
        const val IMAGE = "image"
        const val SOURCE = "source"
        const val DETAILS = "details"
        const val TITLE = "title"
        const val WIDTH = "width"
        const val HEIGHT = "height"
        const val UTIL_DATE = "util_date"
        const val ID = "id"
        const val CREATED_DATE = "created_date"
    }
}
