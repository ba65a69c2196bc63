/*
 * Opens the app's SQLite database through ORMLite, creates the tables for the three model classes
 * and hands out a DAO for each one. Upgrades go through the same creation path. Each DAO is
 * fetched on the first read of its property and kept in the backing field, so later reads return
 * the same instance.
 */
package cu.entumovil.cubadebate.DB

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.DB.Model.RssFeedComment
import cu.entumovil.cubadebate.DB.Model.RssFeedModel

import java.sql.SQLException

class DbHelper(context: Context?) : OrmLiteSqliteOpenHelper(context, dbname, null, dbvertion) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase?, connectionSource: ConnectionSource?) {
        // Using the if-not-exists form lets onUpgrade call this method again without failing on
        // tables that already exist.
        TableUtils.createTableIfNotExists(connectionSource, RssFeedModel::class.java)
        TableUtils.createTableIfNotExists(connectionSource, RssFeedComment::class.java)
        TableUtils.createTableIfNotExists(connectionSource, NewsDetailElement::class.java)
    }

    // Only creates tables that are still missing; existing tables are kept as they are.
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, connectionSource: ConnectionSource?, oldVersion: Int, newVersion: Int) {
        onCreate(sqLiteDatabase, connectionSource)
    }

    /**
     * Assigning null clears the cached DAO, so the next read fetches a new one.
     */
    var rssFeedModelDao: Dao<RssFeedModel, Int>? = null
        get() {
            if (field == null) {
                field = getDao(RssFeedModel::class.java)
            }
            return field
        }

    /**
     * Declares the SQLException that getDao can throw, for Java callers.
     */
    @get:Throws(SQLException::class)
    var rssFeedCommentDao: Dao<RssFeedComment, Int>? = null
        get() {
            if (field == null) {
                field = getDao(RssFeedComment::class.java)
            }
            return field
        }

    @get:Throws(SQLException::class)
    var newsDetailDao: Dao<NewsDetailElement, Int>? = null
        get() {
            if (field == null) {
                field = getDao(NewsDetailElement::class.java)
            }
            return field
        }

    companion object {
        val dbname = "cubadebate.db"
        /**
         * Raising this number makes onUpgrade run on databases that already exist.
         */
        const val dbvertion = 1
    }
}
