package cu.entumovil.cubadebate

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.sun.net.httpserver.HttpServer
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.Util.AsyncTask.FetchFeedAsyncTask
import cu.entumovil.informationmodule.Util.ModuleApplication
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import site.NewsSite
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Paths
import java.util.Calendar
import java.util.Date

/**
 * Test helpers: Robolectric keeps the app's static state between tests, so each test starts from a
 * fresh database helper and empty listener lists.
 */
object TestSupport {
    val app: CubadebateApplication get() = RuntimeEnvironment.getApplication() as CubadebateApplication
    val prefs get() = app.getSharedPreferences("cubadebate_preferences", Context.MODE_PRIVATE)
    val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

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
        CubadebateApplication.activity = null
        CubadebateApplication.showingDialog = false
        CubadebateApplication.subsMessageText = ""
        ModuleApplication.activity = null
        MainActivity.smsParser = null
    }

    /** The phone reports its mobile network state to the listeners the app registered. */
    fun setServiceState(state: Int) {
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setServiceState(ServiceState().also { it.state = state })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The phone receives an SMS: an SMS_RECEIVED broadcast with real GSM PDUs, one per 70 characters. */
    fun receiveSms(from: String, body: String) {
        val pdus = body.chunked(70).map { deliverPdu(from, it) }.toTypedArray<Any>()
        app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun deliverPdu(from: String, text: String): ByteArray {
        val pdu = ByteArrayOutputStream()
        pdu.write(0x00) // no service centre address
        pdu.write(0x04) // SMS-DELIVER
        if (from.all { it.isDigit() }) {
            pdu.write(from.length)
            pdu.write(0x81)
            (from + "F").chunked(2).filter { it.length == 2 }.forEach { pdu.write("${it[1]}${it[0]}".toInt(16)) }
        } else {
            val packed = ByteArray((from.length * 7 + 7) / 8)
            from.forEachIndexed { i, c ->
                val bit = i * 7
                packed[bit / 8] = (packed[bit / 8].toInt() or (c.code shl (bit % 8))).toByte()
                if (bit % 8 > 1) packed[bit / 8 + 1] = (packed[bit / 8 + 1].toInt() or (c.code shr (8 - bit % 8))).toByte()
            }
            pdu.write((from.length * 7 + 3) / 4)
            pdu.write(0xD0)
            pdu.write(packed)
        }
        pdu.write(0x00) // protocol identifier
        pdu.write(0x08) // UCS-2 text
        pdu.write(byteArrayOf(0x62, 0x21, 0x71, 0x01, 0, 0, 0)) // sent 2026-12-17 10:00
        val data = text.toByteArray(Charsets.UTF_16BE)
        pdu.write(data.size)
        pdu.write(data)
        return pdu.toByteArray()
    }

    /** Starts the stand-in site once and makes it the app's HTTP proxy. */
    val site by lazy {
        val server = NewsSite.start(0, Paths.get("stubs/articles"))
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        server
    }

    /** Runs block while another site, as the app's HTTP proxy, answers every request with this status and body. */
    fun answering(status: Int, body: String, block: () -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            val bytes = body.toByteArray()
            if (status / 100 == 3) it.responseHeaders.add("Location", "https://www.cubadebate.cu/")
            it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            it.responseBody.use { out -> out.write(bytes) }
        }
        server.start()
        val port = System.getProperty("http.proxyPort")
        System.setProperty("http.proxyPort", server.address.port.toString())
        try { block() } finally { System.setProperty("http.proxyPort", port); server.stop(0) }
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

    /**
     * Binds the list's row at position twice, as scrolling it off and back does before the page that it asks for has
     * come, scrolls until the list holds count rows, and checks that no second page follows.
     */
    fun bindTwiceThenScrollTo(list: RecyclerView, position: Int, count: Int) {
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.onCreateViewHolder(list, 0)
        repeat(2) { adapter.onBindViewHolder(holder, position) }
        waitFor { list.scrollBy(0, 300); adapter.itemCount >= count }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(count, adapter.itemCount)
    }

    /** The user answers the permission request: every permission granted but the one at index denied. */
    fun answerPermissions(activity: Activity, denied: Int = -1) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivity // the system's permission dialog
        val results = IntArray(request.requestedPermissions.size) {
            if (it == denied) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        }
        shadowOf(app).grantPermissions(*request.requestedPermissions.filterIndexed { i, _ -> i != denied }.toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    /** Fetches the stand-in's feed as the app does and waits for its four articles. */
    fun fetchFeed() {
        FetchFeedAsyncTask(app, "").execute()
        waitFor { DbUtil.getAllNews(app)!!.size == 4 }
    }

    fun storedNews(title: String) = DbUtil.getAllNews(app)!!.first { it.title!!.startsWith(title) }

    fun daysFromNow(days: Int): Date = Calendar.getInstance().also { it.add(Calendar.DAY_OF_MONTH, days) }.time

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
