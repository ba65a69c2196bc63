package cu.entumovil.cubadebate

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import com.j256.ormlite.android.apptools.OpenHelperManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import site.NewsSite
import java.nio.file.Paths
import java.util.Date

/**
 * Test helpers: Robolectric keeps the app's static state between tests, so each test starts from a
 * fresh database helper and empty listener lists.
 */
object TestSupport {
    val app: CubadebateApplication get() = RuntimeEnvironment.getApplication() as CubadebateApplication

    fun reset() {
        for (name in listOf("helper", "instanceCount", "wasClosed")) {
            val field = OpenHelperManager::class.java.getDeclaredField(name)
            field.isAccessible = true
            field.set(null, if (name == "helper") null else if (name == "instanceCount") 0 else false)
        }
        CubadebateApplication.rssListener.clear()
        CubadebateApplication.newsChangeListener.clear()
        CubadebateApplication.textSizeListener.clear()
        CubadebateApplication.currentNetworkListener.clear()
        CubadebateApplication.smsParserListener = null
        CubadebateApplication.downloadFromFragment = false
    }

    /** Starts the stand-in site once and makes it the app's HTTP proxy. */
    val site by lazy {
        val server = NewsSite.start(0, Paths.get("stubs/articles"))
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        server
    }

    /** Lets the app's background work run until the condition holds (10 s at most). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    /** Stores a news item as the feed would, published the given minutes ago. */
    fun storeNews(title: String, category: String? = null, minutesAgo: Int = 0, source: Int = 1): RssFeedModel {
        val date = Date(System.currentTimeMillis() - minutesAgo * 60000L)
        return DbUtil.saveNews(app, RssFeedModel().also {
            it.title = title; it.description = "<p>Resumen de $title</p>"; it.category = category; it.source = source; it.comments_count = "0"
            it.link = if (source == 1) "http://www.cubadebate.cu/noticias/$title/" else null
            it.pubDate = date; it.util_date = date; it.created_date = Date()
        })!!
    }

    fun setOnline(online: Boolean) {
        val manager = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val state = if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        for (type in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI))
            manager.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state))
    }
}
