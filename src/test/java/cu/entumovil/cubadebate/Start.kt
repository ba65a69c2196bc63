package cu.entumovil.cubadebate

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start (README): Robolectric, as the host, launches the launcher activity, grants the
 * permissions it asks for as a user tapping Allow, lets the splash time pass and shows what
 * MainActivity then displays. The news come from the stand-in site (stubs/). Not part of the test
 * run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        TestSupport.site
        val launch = TestSupport.app.packageManager.getLaunchIntentForPackage(TestSupport.app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        TestSupport.answerPermissions(splash)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        // lets the app's background work (downloads, images) finish as real time passes
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val tabs = main.findViewById<TabLayout>(R.id.tabs)!!
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        val noConnection = main.findViewById<View>(R.id.no_connection)!!
        if (noConnection.visibility == View.VISIBLE) println("Bar: " + (noConnection as TextView).text)
        val list = main.findViewById<RecyclerView>(R.id.news_list)!!
        if (list.visibility != View.VISIBLE || list.childCount == 0) {
            println("List: empty view (" + main.getString(R.string.no_news) + ")")
        } else for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("- " + row.findViewById<TextView>(R.id.news_title)!!.text + "  [" +
                    row.findViewById<TextView>(R.id.news_pubdate)!!.text + "]")
        }
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + file.absolutePath)
    }
}
