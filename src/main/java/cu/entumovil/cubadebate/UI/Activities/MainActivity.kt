/*
 * Runs the main news screen: a toolbar with a header image, a navigation drawer of category rows,
 * and a tab strip tied to an eleven-page ViewPager whose pages come from SectionsPagerAdapter.
 * Tabs and drawer rows stay in step: choosing a tab recolors the matching row through
 * cleanViewOnMenu, and clicking a row moves the pager to the same index and closes the drawer.
 * onCreate reads launch intents that carry a widget item, either opening the news detail or
 * storing a scroll position on CubadebateApplication. While resumed, the activity registers itself
 * on CubadebateApplication.activity and ModuleApplication.activity and clears them in onPause and
 * onStop. Each onResume also schedules two repeating broadcast alarms, resets the news count and
 * rewires the drawer rows.
 */
package cu.entumovil.cubadebate.UI.Activities

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide

import cu.entumovil.cubadebate.CubadebateApplication
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.R
import cu.entumovil.cubadebate.Receiver.AlarmNewsReceiver
import cu.entumovil.cubadebate.Receiver.AlarmReceiver
import cu.entumovil.cubadebate.UI.Fragments.PlaceholderFragment
import cu.entumovil.cubadebate.Util.SmsParser
import cu.entumovil.cubadebate.Util.Util
import cu.entumovil.informationmodule.Util.ModuleApplication

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Calendar

/**
 * Implements the drawer's item listener, but category navigation is done by click listeners on
 * custom rows set in initializeMenu.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Built in onCreate before it is given to the ViewPager; as a lateinit, reading it earlier
     * throws.
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        // The title is blanked so the toolbar shows only the header image that the pre-draw
        // listener loads.
        title = ""

        // Kept in the companion so other code can reach the parser without a reference to this
        // activity; each onCreate replaces it.
        MainActivity.smsParser = SmsParser(this)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        // syncState makes the drawer icon match the drawer's current open or closed state.
        toggle.syncState()

        // With both extras, the widget's news object opens in the detail screen, but only if the
        // item id is not the -1 default; with only the id, it becomes the scroll position,
        // defaulting to 0.
        if (intent.hasExtra(NewsDetailActivity.NEWS) && intent.hasExtra(CubadebateApplication.WIDGET_ITEM_ID)) {
            if (intent.getIntExtra(CubadebateApplication.WIDGET_ITEM_ID, -1) != -1) {
                val newsObj = intent.getSerializableExtra(NewsDetailActivity.NEWS)
                // The cast throws if the NEWS extra is not an RssFeedModel.
                callNewsDetail(newsObj as RssFeedModel)
            }
        } else if (intent.hasExtra(CubadebateApplication.WIDGET_ITEM_ID)) {
            CubadebateApplication.positionToScroll = intent.getIntExtra(CubadebateApplication.WIDGET_ITEM_ID, 0)
        }
        // The toolbar height is only known after layout, so the header is sized in a pre-draw
        // callback, not directly in onCreate.
        toolbar.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first, so the sizing and image load run only once.
                toolbar.viewTreeObserver.removeOnPreDrawListener(this)
                val realToolbarHeight = toolbar.height
                header_app_image.layoutParams.height = realToolbarHeight
                // Width is height divided by 0.26. For example, a 56 px toolbar gives 56 / 0.26 ≈
                // 215.38, which toInt truncates to 215 px; FIT_XY then stretches the image to fill
                // exactly that box.
                header_app_image.layoutParams.width = (realToolbarHeight / 0.26).toInt()
                header_app_image.scaleType = ImageView.ScaleType.FIT_XY
                Glide
                        .with(this@MainActivity)
                        .load(R.drawable.app_header)
                        .into(header_app_image)
                // Returning false cancels this draw pass, so the next frame is drawn with the new
                // header size.
                return false
            }
        })
        nav_view.setNavigationItemSelectedListener(this)

        nav_view.setCheckedItem(R.id.nav_titular)

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter

        // These two listeners bind pager and tabs both ways: swiping selects the tab, and tapping
        // a tab moves the pager.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
        // A third tab listener keeps the drawer highlight in step with the selected tab; the
        // reselect and unselect callbacks do nothing.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab indexes map to drawer rows in the same order that initializeMenu maps rows
                // to pages. A null tab, or a position outside 0–10, matches no branch and changes
                // nothing.
                when (tab?.position) {
                    0 -> cleanViewOnMenu((nav_titular.parent as LinearLayout), nav_titular.id)
                    1 -> cleanViewOnMenu((nav_politics.parent as LinearLayout), nav_politics.id)
                    2 -> cleanViewOnMenu((nav_economy.parent as LinearLayout), nav_economy.id)
                    3 -> cleanViewOnMenu((nav_culture.parent as LinearLayout), nav_culture.id)
                    4 -> cleanViewOnMenu((nav_sports.parent as LinearLayout), nav_sports.id)
                    5 -> cleanViewOnMenu((nav_health.parent as LinearLayout), nav_health.id)
                    6 -> cleanViewOnMenu((nav_science_and_tec.parent as LinearLayout), nav_science_and_tec.id)
                    7 -> cleanViewOnMenu((nav_environment.parent as LinearLayout), nav_environment.id)
                    8 -> cleanViewOnMenu((nav_media.parent as LinearLayout), nav_media.id)
                    9 -> cleanViewOnMenu((nav_military_int.parent as LinearLayout), nav_military_int.id)
                    10 -> cleanViewOnMenu((nav_social.parent as LinearLayout), nav_social.id)
                }
            }
        })
        // Registration happens here and again in onResume, and is undone in onPause and onStop.
        CubadebateApplication.activity = this
        ModuleApplication.activity = this
    }

    /**
     * The parameter means "connected": true hides the no-connection bar and false shows it.
     */
    public fun setConnectionBar(setVisibility: Boolean) {
        if(!setVisibility){
            no_connection.visibility = View.VISIBLE
        } else {
            no_connection.visibility = View.GONE
        }
    }

    private fun callNewsDetail(newsObj: RssFeedModel) {
        // Only news with source 1 opens the detail screen; any other source is ignored.
        if (newsObj.source == 1) {
            val intent = Intent(this, NewsDetailActivity::class.java)
            intent.putExtra(NewsDetailActivity.NEWS, newsObj)
            // The !! throws if the news item has no id; the id is stored on the application before
            // the detail activity starts.
            CubadebateApplication.newsIdToUpdate = newsObj.id!!
            startActivity(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing happens here and in onStop, so the shared references are null whenever the
        // activity is not in the foreground.
        CubadebateApplication.activity = null
        ModuleApplication.activity = null
    }

    /**
     * Called from every onResume, so row listeners are reattached and the unsubscribe row's
     * visibility is reloaded from preferences each time.
     */
    private fun initialize() {
        initializeMenu()
    }

    private fun initializeMenu() {
        // One listener is shared by all eleven category rows and branches on the clicked view's
        // id.
        val onMenuOptionClick = object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Handle view item click
                cleanViewOnMenu((p0?.parent as LinearLayout), p0.id)
                // The row is recolored first, then the pager moves with a smooth scroll to the
                // page that matches the row id (0–10).
                when (p0.id) {
                    R.id.nav_titular -> container.setCurrentItem(0, true)
                    R.id.nav_politics -> container.setCurrentItem(1, true)
                    R.id.nav_economy -> container.setCurrentItem(2, true)
                    R.id.nav_culture -> container.setCurrentItem(3, true)
                    R.id.nav_sports -> container.setCurrentItem(4, true)
                    R.id.nav_health -> container.setCurrentItem(5, true)
                    R.id.nav_science_and_tec -> container.setCurrentItem(6, true)
                    R.id.nav_environment -> container.setCurrentItem(7, true)
                    R.id.nav_media -> container.setCurrentItem(8, true)
                    R.id.nav_military_int -> container.setCurrentItem(9, true)
                    R.id.nav_social -> container.setCurrentItem(10, true)
                }
                // The drawer closes after every row click, even when the id matches no branch.
                drawer_layout.closeDrawer(GravityCompat.START)
            }
        }

        nav_subscribe.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The SUBCRIBE or UNSUBCRIBE constant tells the shared dialog which action to
                // perform; the dialog title comes from resources.
                Util.showSubscriptionDialog(this@MainActivity, resources.getString(R.string.subscribe_to), MainActivity.SUBCRIBE)
                drawer_layout.closeDrawer(GravityCompat.START)
            }
        })

        nav_unsubscribe.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                Util.showSubscriptionDialog(this@MainActivity, resources.getString(R.string.unsubscribe_to), MainActivity.UNSUBCRIBE)
                drawer_layout.closeDrawer(GravityCompat.START)
            }
        })

        nav_titular.setOnClickListener(onMenuOptionClick)

        nav_politics.setOnClickListener(onMenuOptionClick)

        nav_economy.setOnClickListener(onMenuOptionClick)

        nav_culture.setOnClickListener(onMenuOptionClick)

        nav_sports.setOnClickListener(onMenuOptionClick)

        nav_health.setOnClickListener(onMenuOptionClick)

        nav_science_and_tec.setOnClickListener(onMenuOptionClick)

        nav_environment.setOnClickListener(onMenuOptionClick)

        nav_media.setOnClickListener(onMenuOptionClick)

        nav_military_int.setOnClickListener(onMenuOptionClick)

        nav_social.setOnClickListener(onMenuOptionClick)

        // Runs last so the unsubscribe row reflects the stored subscription state.
        setMenuOption()
    }

    // Highlights the selected menu row and resets every sibling row to the default colors
    private fun cleanViewOnMenu(parent: ViewParent?, id: Int) {
        // parent is the clicked row itself; its first child is its label, which becomes
        // primary-colored on a light grey background.
        var viewGroup = parent as LinearLayout
        ((viewGroup.getChildAt(0) as AppCompatTextView).setTextColor(resources.getColor(R.color.colorPrimary)))
        viewGroup.setBackgroundColor(resources.getColor(R.color.md_grey_100))

        // The row's parent holds all menu rows. Every other LinearLayout child is reset to black
        // text on white, while other child types are left unchanged.
        viewGroup = parent.parent as LinearLayout
        val count = viewGroup.childCount
        (0..count).forEach {
            // The selected row is excluded by identity, so it keeps the highlight set above.
            if (viewGroup.getChildAt(it) != parent && viewGroup.getChildAt(it) is LinearLayout) {
                ((viewGroup.getChildAt(it) as LinearLayout).getChildAt(0) as AppCompatTextView).setTextColor(resources.getColor(R.color.md_black_1000))
                (viewGroup.getChildAt(it) as LinearLayout).setBackgroundColor(resources.getColor(R.color.md_white_1000))
            }
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first; otherwise it shows the close dialog instead of
        // finishing directly.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            Util.showCloseDialog(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_settings -> {
                // The current text size is passed so the dialog can show it as the starting
                // choice.
                Util.showTextSizeDialog(this, CubadebateApplication.sizeDefined)
                true
            }
            R.id.action_about -> {
                Util.showAbout(this)
                return true
            }
            R.id.action_comment -> {
                Util.sendComment(this)
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Drawer menu items only close the drawer; they change no page.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle view item click
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onStop() {
        super.onStop()
        CubadebateApplication.activity = null
        ModuleApplication.activity = null
    }

    /**
     * Each resume re-registers the activity, makes sure both alarms exist, resets the news counter
     * and rewires the drawer.
     */
    override fun onResume() {
        super.onResume()
        CubadebateApplication.activity = this
        ModuleApplication.activity = this
        scheduleAlarm()
        Util.resetNewsCount(this)
        initialize()
    }

    private fun scheduleAlarm() {
        val intent = Intent(this, AlarmReceiver::class.java).setAction(AlarmReceiver.ALARM_ACTION)
        // FLAG_NO_CREATE returns the existing PendingIntent or null without creating one, so this
        // only checks whether an alarm with this request code and intent is already pending.
        val alarmScheduled = PendingIntent.getBroadcast(this, AlarmReceiver.REQUEST_ALARM_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null
        Log.e("alarm", "alarm " + alarmScheduled)
        if (!alarmScheduled) {
            val pendingIntent = PendingIntent.getBroadcast(
                    this, AlarmReceiver.REQUEST_ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val manager = getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val calendar: Calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            // The first trigger is set to 08:00:00 local time today. If the activity opens at
            // 10:30, that time has passed, so AlarmManager delivers the first broadcast right away
            // and then about every 24 hours.
            calendar.set(Calendar.HOUR_OF_DAY, 8)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)

            // RTC_WAKEUP follows wall-clock time and wakes the device when the alarm fires.
            manager!!.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
            Log.e("alarm", "alarm called")
        }

        val intentNews = Intent(this, AlarmNewsReceiver::class.java)
        intentNews.action = AlarmNewsReceiver.ALARM_ACTION
        // The news alarm has its own request code and receiver, so its PendingIntent is separate
        // from the daily one.
        val newsAlarmScheduled = PendingIntent.getBroadcast(this, AlarmReceiver.REQUEST_ALARM_NEWS_CODE, intentNews, PendingIntent.FLAG_NO_CREATE) != null

        if (!newsAlarmScheduled) {
            val pendingIntentNews = PendingIntent.getBroadcast(
                    this, AlarmReceiver.REQUEST_ALARM_NEWS_CODE, intentNews, PendingIntent.FLAG_UPDATE_CURRENT)
            // ELAPSED_REALTIME_WAKEUP with a trigger of 3000 ms after boot is almost always
            // already past, so the first fetch fires at once and then repeats about every fifteen
            // minutes.
            val manageNews = getSystemService(Context.ALARM_SERVICE) as AlarmManager?

            manageNews!!.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 3000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntentNews)
        }
    }

    /**
     * The unsubscribe row is shown when either stored subscription value is non-zero; missing keys
     * read as 0, so it stays hidden until a subscription is saved.
     */
    fun setMenuOption() {
        val shared = getSharedPreferences(CubadebateApplication.PREFERENCES, Context.MODE_PRIVATE)
        val subscription = shared.getInt(CubadebateApplication.SUSCRIPTION, 0)
        val subscription_sports = shared.getInt(CubadebateApplication.SUSCRIPTION_SPORT, 0)
        if (subscription == 0 && subscription_sports == 0) {
            nav_unsubscribe.visibility = View.GONE
        } else {
            nav_unsubscribe.visibility = View.VISIBLE
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * The page position indexes CubadebateApplication.CATEGORIES, which needs at least as many
         * entries as getCount returns.
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(CubadebateApplication.CATEGORIES[position])
        }

        override fun getCount(): Int {
            // This fixed page count must match the eleven tab and row branches above.
            return 11
        }
    }

    companion object {
        /**
         * Null until the first onCreate assigns it.
         */
        var smsParser: SmsParser? = null
        const val SUBCRIBE = 1
        const val UNSUBCRIBE = 2
        val REQUEST_PERMISSION_CODE = 1
    }
}
