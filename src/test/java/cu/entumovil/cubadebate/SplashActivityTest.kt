/*
 * Checks the start sequence. Once permissions are granted, SplashActivity waits about three
 * seconds, starts MainActivity and finishes, and MainActivity lists news already in the database.
 * A denied permission shows a toast and closes the splash without starting anything. A restart of
 * CubadebateApplication applies the stored text-size level to its static sizes.
 */
package cu.entumovil.cubadebate

import android.content.Context
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.setOnline(false)
    }

    @Test
    fun grantedPermissionsOpenMainActivityAfterTheSplashWithStoredNews() {
        // A stored headline gives the list a row while offline.
        DbUtil.saveNews(TestSupport.app, RssFeedModel().apply {
            title = "Titular guardado"; source = 0; pubDate = Date(); util_date = Date(); created_date = Date()
        })
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.answerPermissions(splash)
        // Looper time is counted from the permission answer. Nothing has started at 2900 ms, but
        // something has by 3100 ms, so the delay falls between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // MainActivity is built with the exact intent the splash started.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.news_list)!!
        val title = list.getChildAt(0).findViewById<TextView>(R.id.news_title)!!
        assertEquals("Titular guardado", title.text.toString())
    }

    @Test
    fun aDeniedPermissionShowsTheToastAndClosesTheSplash() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.answerPermissions(splash, denied = 4)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No fueron permitidos los permisos requeridos"))
        assertTrue(splash.isFinishing)
        // Waiting four seconds, past the splash delay, shows that no start happens later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun theStoredTextSizeIsAppliedWhenTheApplicationStarts() {
        // Level 3 is extra, which gives 13sp titles and 10sp comments once onCreate reads it.
        TestSupport.app.getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(CubadebateApplication.TEXT_SIZE, 3).commit()
        TestSupport.app.onCreate()
        assertEquals(3, CubadebateApplication.sizeDefined)
        assertEquals(TestSupport.app.resources.getDimension(R.dimen.text_size_13sp), CubadebateApplication.titleSize)
        assertEquals(TestSupport.app.resources.getDimension(R.dimen.text_size_10sp), CubadebateApplication.commentSize)
    }
}
