/*
 * Stores one piece of a news article's body for ORMLite in the news_detail table. Each row holds
 * HTML, link text, or an image source with its size, plus a numeric type from the constants below
 * and a foreign key to its RssFeedModel. The companion constants are also used as column names in
 * the annotations, so changing one changes the schema.
 */
package cu.entumovil.cubadebate.DB.Model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "news_detail")
class NewsDetailElement {
    companion object {
        const val TAG: String = "tag"
        const val HTML: String = "html"
        const val SRC: String = "src"
        const val WIDTH: String = "width"
        const val HEIGHT: String = "height"
        const val TYPE: String = "type"
        const val ID: String = "id"
        const val NEWS_ID: String = "news_id"
        const val LINK_TEXT: String = "link_text"

        /**
         * Values for the type column. Saved rows keep their number, so renumbering a constant
         * would change what existing rows mean.
         */
        const val TYPE_HTML: Int = 0
        const val TYPE_IMAGE: Int = 1
        const val TYPE_IMAGE_ALT: Int = 2
        const val TYPE_HEADER: Int = 3
        const val TYPE_TABLE: Int = 4
        const val TYPE_A: Int = 5
        const val TYPE_P: Int = 6

    }

    /**
     * With generatedId, ORMLite assigns the key on insert, so this stays null until the row is
     * created.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    var id: Int? = null

    @DatabaseField(columnName = TAG)
    var tag: String? = null

    /**
     * These four fields have no DatabaseField annotation, so ORMLite neither saves nor loads them
     * and they exist only in memory.
     */
    var title: String? = null
    var comments_count: String? = null
    var category: String? = null
    var pubDate: Date? = null

    @DatabaseField(columnName = HTML)
    var html: String? = null

    @DatabaseField(columnName = LINK_TEXT)
    var link_text: String? = null

    @DatabaseField(columnName = SRC)
    var src: String? = null

    @DatabaseField(columnName = WIDTH)
    var width: Int? = null

    @DatabaseField(columnName = HEIGHT)
    var height: Int? = null

    @DatabaseField(columnName = TYPE)
    var type: Int? = null

    /**
     * foreign = true stores only the parent's id in news_id. A loaded row's news object carries
     * just that id until it is refreshed.
     */
    @DatabaseField(columnName = NEWS_ID, foreign = true)
    var news: RssFeedModel? = null


}
