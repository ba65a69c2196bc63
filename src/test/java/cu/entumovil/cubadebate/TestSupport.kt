package cu.entumovil.cubadebate

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.j256.ormlite.android.apptools.OpenHelperManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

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

    fun setOnline(online: Boolean) {
        val manager = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val state = if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        for (type in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI))
            manager.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state))
    }
}
