/*
 * Drives MainActivity, NewsDetailActivity and NewsCommentsActivity under Robolectric to check
 * drawer and tab navigation, the text-size setting, the about and exit dialogs, and the module's
 * SpinnerAdapter. Each test starts from TestSupport.reset() with the network reported off, builds
 * activities through setup(), and advances the main looper with idle() so that animations and
 * posted work settle before anything is asserted. The text-size tests go through chooseTextSize(),
 * which opens the settings dialog, checks one radio button and hands back the button that was
 * checked before. They then read the result from the visible rows, from CubadebateApplication's
 * static fields and from the shared preferences.
 */
package cu.entumovil.cubadebate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.UI.Activities.NewsCommentsActivity
import cu.entumovil.cubadebate.UI.Activities.NewsDetailActivity
import cu.entumovil.informationmodule.UI.Adapter.SpinnerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Section navigation and jobs 6, 7, 16 and 18: text size, about, leaving, the module's spinner adapter. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * These are the drawer rows in pager order. The navigation test relies on a row's index being
     * its page index: nav_titular is page 0 and nav_sports is page 4. highlighted() looks at these
     * rows only.
     */
    private val rows = listOf(R.id.nav_titular, R.id.nav_politics, R.id.nav_economy, R.id.nav_culture, R.id.nav_sports,
            R.id.nav_health, R.id.nav_science_and_tec, R.id.nav_environment, R.id.nav_media, R.id.nav_military_int, R.id.nav_social)

    @Before
    fun setUp() {
        // This clears state that TestSupport keeps across tests. Going offline means the screens
        // work from what each test stores.
        TestSupport.reset()
        TestSupport.setOnline(false)
    }

    /** Lets a second of frames pass, so that the drawer's slide runs to its end. */
    private fun idle(drawer: DrawerLayout? = null) = repeat(60) {
        // Sixty steps of 16 ms give about 960 ms of looper time. computeScroll() is called on each
        // step so that the drawer's settle animation moves along with the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        drawer?.computeScroll()
    }

    /**
     * A row counts as highlighted when its text colour equals colorPrimary. The tests compare the
     * result against a one-element list, so exactly one row may match.
     */
    private fun highlighted(main: MainActivity) = rows.filter {
        main.findViewById<TextView>(it)!!.currentTextColor == main.resources.getColor(R.color.colorPrimary)
    }

    private fun chooseTextSize(activity: Activity, button: Int): RadioGroup {
        // The settings dialog opens from the options menu, so every activity passed in must handle
        // R.id.action_settings.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.text_size_radio_group)!!
        // The checked id is read before check(), so it records the level the dialog opened with.
        val checked = group.checkedRadioButtonId
        group.check(button)
        ShadowDialog.getLatestDialog().dismiss()
        // The tag carries that earlier selection back to the caller. On a fresh start it is
        // text_size_medium.
        return group.also { it.tag = checked }
    }

    @Test
    fun eachDrawerRowShowsAndHighlightsItsSectionAndATabHighlightsItsRow() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        val pager = main.findViewById<ViewPager>(R.id.container)!!
        // For each row the loop opens the drawer, clicks the row and waits again. For example, the
        // row at index 2 must show page 2, become the only highlighted row and close the drawer.
        rows.forEachIndexed { index, row ->
            drawer.openDrawer(GravityCompat.START)
            idle(drawer)
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            main.findViewById<View>(row)!!.performClick()
            idle(drawer)
            assertEquals(index, pager.currentItem)
            assertEquals(listOf(row), highlighted(main))
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        }
        // Selecting tab 4 from the tab strip, without using the drawer, must move the highlight to
        // rows[4], nav_sports. Its parent layout must also get the md_grey_100 background.
        main.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(4)!!.select()
        idle()
        assertEquals(listOf(R.id.nav_sports), highlighted(main))
        assertEquals(main.resources.getColor(R.color.md_grey_100),
                ((main.findViewById<View>(R.id.nav_sports)!!.parent as LinearLayout).background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun aChosenTextSizeIsAppliedToTheOpenScreensAtOnceAndStored() {
        val news = TestSupport.storeNews("Titular")
        // A stored paragraph element lets the detail screen build a text row while offline.
        DbUtil.saveNewsDetail(TestSupport.app, arrayListOf(NewsDetailElement().also { it.type = 0; it.tag = "p"; it.html = "Texto"; it.news = news }))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = Intent().putExtra(NewsDetailActivity.NEWS, news)
        val detail = Robolectric.buildActivity(NewsDetailActivity::class.java, intent).setup().get()
        idle()
        // These lambdas re-read the views on every call, so each assertion sees the current size.
        // In the detail list, child 1 is where the stored paragraph shows.
        val title = { main.findViewById<RecyclerView>(R.id.news_list)!!.getChildAt(0).findViewById<TextView>(R.id.news_title)!!.textSize }
        val text = { detail.findViewById<RecyclerView>(R.id.news_detail)!!.getChildAt(1).findViewById<TextView>(R.id.html_text)!!.textSize }

        // Extra is level 3: titles become 13sp, detail text becomes 11sp, and 3 is stored under
        // TEXT_SIZE.
        assertEquals(R.id.text_size_medium, chooseTextSize(main, R.id.text_size_extra).tag)
        idle()
        assertEquals(main.resources.getDimension(R.dimen.text_size_13sp), title())
        assertEquals(main.resources.getDimension(R.dimen.text_size_11sp), text())
        assertEquals(3, TestSupport.prefs.getInt(CubadebateApplication.TEXT_SIZE, -1))

        // The change is made from the detail screen, yet MainActivity's list changes too, so one
        // choice reaches every open screen. Small gives 8sp titles and 6sp text.
        assertEquals(R.id.text_size_extra, chooseTextSize(detail, R.id.text_size_small).tag)
        idle()
        assertEquals(main.resources.getDimension(R.dimen.text_size_8sp), title())
        assertEquals(main.resources.getDimension(R.dimen.text_size_6sp), text())
        val comments = Robolectric.buildActivity(NewsCommentsActivity::class.java, intent).setup()
        // A newly opened comments screen starts with small checked, so the stored level is read
        // back when a screen opens.
        assertEquals(R.id.text_size_small, chooseTextSize(comments.get(), R.id.text_size_small).tag)

        // An article that has not loaded yet, offline, has no rows to resize.
        val notLoaded = Intent().putExtra(NewsDetailActivity.NEWS, TestSupport.storeNews("Sin detalle", minutesAgo = 5))
        val waiting = Robolectric.buildActivity(NewsDetailActivity::class.java, notLoaded).setup()
        // This screen has no rows yet, and choosing a size here must not fail.
        chooseTextSize(waiting.get(), R.id.text_size_big)
        // Screens that end without back, as on rotation, stop listening.
        for (screen in listOf(comments, waiting)) screen.pause().stop().destroy()
        // Listeners are compared by identity, so a destroyed activity must no longer be registered
        // in textSizeListener.
        assertFalse(CubadebateApplication.textSizeListener.any { it === comments.get() || it === waiting.get() })
    }

    @Test
    fun setTextSizeMapsEachButtonToItsLevelKeepsTheLevelForAnUnknownIdAndStartsAtMediumOutsideTheRange() {
        val dimen = { id: Int -> TestSupport.app.resources.getDimension(id) }
        val expected = listOf(R.id.text_size_small to R.dimen.text_size_8sp, R.id.text_size_medium to R.dimen.text_size_10sp,
                R.id.text_size_big to R.dimen.text_size_11sp, R.id.text_size_extra to R.dimen.text_size_13sp,
                R.id.text_size_jumbo to R.dimen.dimen_16sp)
        // Levels follow the list order: small 0, medium 1, big 2, extra 3, jumbo 4. Each call sets
        // sizeDefined, titleSize and the stored preference together.
        expected.forEachIndexed { level, (button, titleSize) ->
            CubadebateApplication.setTextSize(button)
            assertEquals(level, CubadebateApplication.sizeDefined)
            assertEquals(dimen(titleSize), CubadebateApplication.titleSize)
            assertEquals(level, TestSupport.prefs.getInt(CubadebateApplication.TEXT_SIZE, -1))
        }
        CubadebateApplication.setTextSize(R.id.text_size_big)
        // View.NO_ID is not one of the buttons, so the level from the call before stays: big,
        // level 2, with 11sp titles.
        CubadebateApplication.setTextSize(View.NO_ID)
        assertEquals(2, CubadebateApplication.sizeDefined)
        assertEquals(dimen(R.dimen.text_size_11sp), CubadebateApplication.titleSize)

        // A stored 7 lies outside 0..4, so the restarted application falls back to medium: 10sp
        // titles and 6sp categories.
        TestSupport.prefs.edit().putInt(CubadebateApplication.TEXT_SIZE, 7).commit()
        TestSupport.app.onCreate()
        assertEquals(dimen(R.dimen.text_size_10sp), CubadebateApplication.titleSize)
        assertEquals(dimen(R.dimen.text_size_6sp), CubadebateApplication.categorySize)
    }

    @Test
    fun theAboutDialogShowsTheValuesTheAppGives() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_about))
        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(R.id.dialog_title)
        assertEquals("Cubadebate", title.text.toString())
        assertEquals(main.resources.getColor(R.color.primary), title.currentTextColor)
        // The content must be Spanned so that its colour span can be inspected.
        val content = dialog.findViewById<TextView>(R.id.dialog_content).text as Spanned
        assertTrue(content.toString().endsWith("© 2018 Cubadebate"))
        // The content must carry exactly one ForegroundColorSpan, coloured accent, covering only
        // the word "noticias".
        val span = content.getSpans(0, content.length, ForegroundColorSpan::class.java).single()
        assertEquals(main.resources.getColor(R.color.accent), span.foregroundColor)
        assertEquals("noticias", content.subSequence(content.getSpanStart(span), content.getSpanEnd(span)).toString())
        // btn_download is the dialog's confirming button here, and clicking it closes the dialog.
        dialog.findViewById<View>(R.id.btn_download).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backClosesTheDrawerThenAsksBeforeLeaving() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        drawer.openDrawer(GravityCompat.START)
        idle(drawer)
        main.onBackPressed()
        idle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The null fallback covers the case where no dialog has been shown at all. Either way, the
        // first back press must only close the drawer.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)

        // With the drawer closed, back shows the closeQuestion dialog. Cancel keeps the activity
        // running, while btn_download on a new dialog finishes it.
        main.onBackPressed()
        val cancel = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.closeQuestion), cancel.findViewById<TextView>(R.id.dialog_content).text.toString())
        cancel.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_download).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theSpinnerAdapterShowsTheCallersStringsInTheModulesFont() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val spinner = Spinner(activity)
        // The same layout serves both the closed view and the drop-down view. Each view gets its
        // text from the caller's list by position.
        val adapter = SpinnerAdapter(activity, listOf("Uno", "Dos"), R.layout.module_spinner_item, R.layout.module_spinner_item)
        spinner.adapter = adapter
        val closed = adapter.getView(1, null, spinner) as TextView
        val dropDown = adapter.getDropDownView(0, null, spinner) as TextView
        assertEquals("Dos", closed.text.toString())
        assertEquals("Uno", dropDown.text.toString())
        // Closed views use md_grey_800 by default. Once isGetViewDark is set, views created
        // afterwards use primary_text.
        assertEquals(activity.resources.getColor(R.color.md_grey_800), closed.currentTextColor)
        adapter.isGetViewDark = true
        assertEquals(activity.resources.getColor(R.color.primary_text), (adapter.getView(0, null, spinner) as TextView).currentTextColor)
        // The font is checked on the drop-down view, so both kinds of view share the module's
        // asset font.
        assertEquals("fonts/Roboto-Light.ttf", shadowOf(dropDown.typeface).fontDescription.familyName)
    }
}
