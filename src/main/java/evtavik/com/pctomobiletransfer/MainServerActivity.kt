/*
 * Runs the main screen of the FTP server app. It hosts a navigation drawer around a single
 * fragment container, swaps fragments when drawer items are selected or back is pressed, and
 * starts or stops FTPServerService as storage permission and the lifecycle allow. Two receivers
 * feed it state: ConnectionStateReceiver checks the link kind stored under "connectiontype"
 * whenever connectivity or hotspot state changes, and BootReceiver, registered only once storage
 * permission is held, is handed this activity through setController. State is shared through
 * statics (the companion's activity and page index, SessionThread.CHANGE_STATUS, AppState.state
 * and HomeFragment's LiveData), which onResume and the disconnect paths read back. onCreate must
 * set the static activity, binding and adController before setupViews and showFragment, because
 * those methods dereference them with !!.
 */
package evtavik.com.pctomobiletransfer

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.main.AppDispatchers
import app.main.AppUtils
import app.main.BannerAdManager
import app.main.NetworkHelper
import app.promo.MessageFragment as AboutFragment
import app.promo.MoreAppsFragment
import app.promo.ShareFragment
import app.promo.SubscriptionFragment as FeedbackFragment
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.activities.TutorialActivity
import com.example.commoncodelibrary.utils.AdImageView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import common.DeviceInfo as DeviceType
import databinding.ActivityMainBinding as ActivityMainServerBinding
import evtavik.com.pctomobiletransfer.transferLog.FileLogDatabase
import evtavik.com.pctomobiletransfer.ftpserver.FTPServerService
import evtavik.com.pctomobiletransfer.ftpserver.Globals
import evtavik.com.pctomobiletransfer.ftpserver.ProxyConnector
import evtavik.com.pctomobiletransfer.ftpserver.SessionThread
import evtavik.com.pctomobiletransfer.receiver.BootReceiver
import ftp.home.HomeFragment
import helpers.AppState
import interfaces.MainServerInterface
import interfaces.ServiceInterface
import kotlinx.coroutines.launch
import notification.NotificationActions
import z3.Tracker

/**
 * Implements four callback interfaces, so services, notifications and receivers can drive
 * navigation and service control through this one instance.
 */
class MainServerActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    NotificationActions, MainServerInterface, ServiceInterface {

    /**
     * Attached to every fragment that showFragment inserts, but getCurrentFragment looks fragments
     * up by container id and never by this tag.
     */
    private val fragmentTag = "TAG_FRAGMENT"
    private var navigationView: NavigationView? = null
    private var drawerLayout: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null

    private var toolbar: Toolbar? = null
    private var connectionReceiver: ConnectionStateReceiver? = null
    /**
     * Loaded from storage in setupViews, defaulting to 1. ConnectionStateReceiver uses it to pick
     * its check: 1 is Wi-Fi, 2 is hotspot, 3 is internet reachability, and any other value falls
     * back to Wi-Fi.
     */
    private var connectionType = 0
    private var connectionChecker: NetworkHelper? = null
    private var bootReceiver: BootReceiver? = null
    private var adController: BannerAdManager? = null
    /**
     * Assigned first in onCreate. setupViews and adjustDrawerWidth read binding.navView, so any
     * use before inflation throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainServerBinding

    companion object {
        private var startMode = 1
        /**
         * Holds the most recently created instance. setupViews, the dialogs and the navigation
         * handlers dereference it with !!, so it must be set before any of them runs.
         */
        private var mainServerActivity: Activity? = null
        /**
         * Page index values are 0 home, 1 connection method, 2 share, 3 about, 4 more apps and 5
         * feedback. onResume maps them back to drawer item positions on tablets.
         */
        private var currentPageIndex = 0
        fun getActivity(): Activity? {
            return mainServerActivity
        }


        fun getPageIndex(): Int {
            return currentPageIndex
        }

        fun setPageIndex(index: Int) {
            currentPageIndex = index
        }

        /**
         * These accessors take the instance explicitly so the inner receiver can read the
         * activity's private fields through the companion.
         */
        fun getConnectionType(mainServerActivity: MainServerActivity): Int {
            return mainServerActivity.connectionType
        }

        fun getFragmentOf(mainServerActivity: MainServerActivity): Fragment? {
            return mainServerActivity.getCurrentFragment()
        }

        fun getConnectionChecker(mainServerActivity: MainServerActivity): NetworkHelper? {
            return mainServerActivity.connectionChecker
        }
    }

    /**
     * The view argument is ignored. setNavigationLocked(true) wires this to the toolbar's up
     * arrow, so the arrow behaves exactly like the back button.
     */
    private fun onBackButtonClick(activity: MainServerActivity, view: View) {
        activity.onBackPressed()
    }

    private fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fl_fragment)
    }

    /**
     * Builds the plan name passed to the feedback fragment. Because of the else-if, the monthly
     * flag wins: with both flags true the result is "Monthly", and with neither it is "Not
     * Subscribed".
     */
    private fun getSubscriptionLabel(): String {
        var str = ""
        val prefs = AppDispatchers.storeData
        if (prefs.getBoolean("is_premium_monthly_available", false)) {
            if (str.length > 0) {
                str = "$str | "
            }
            str = "$str" + "Monthly"
        } else if (prefs.getBoolean("is_premium_annually_available", false)) {
            if (str.length > 0) {
                str = "$str | "
            }
            str = "$str" + "Annually"
        }
        return if (str.isEmpty()) "Not Subscribed" else str
    }


    /**
     * Converts 250dp into pixels for the current density. For example, a density of 3.0 gives 750
     * px, and toInt truncates any fraction.
     */
    private fun adjustDrawerWidth() {
        val widthInDp = 250f
        val widthInPixels = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthInDp,
            resources.displayMetrics
        )
        // The cast requires the nav view to be a direct child of the DrawerLayout; otherwise it
        // throws ClassCastException.
        val params =
            binding.navView.layoutParams as DrawerLayout.LayoutParams
        params.width = widthInPixels.toInt()
        binding.navView.layoutParams = params
    }


    private fun setupViews() {
        // Forces light mode for the whole app, whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        navigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        // Clears the stored username and ProxyConnector.pre every time the activity is created.
        AppDispatchers.storeData.putString("username", "")
        ProxyConnector.pre = ""
        // Listens for connectivity and hotspot state broadcasts. releaseServices unregisters it
        // when the activity is destroyed.
        connectionReceiver = ConnectionStateReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
        if (connectionReceiver != null) {
            registerReceiver(connectionReceiver, intentFilter)
        }
        setSupportActionBar(toolbar)
        this.drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // Tablets are locked to landscape and skip the drawer listener and toggle sync. Phones are
        // locked to portrait and get a narrower drawer plus listeners that keep the menu and lock
        // state in step.
        if (DeviceType.isTablet(this)) {
            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        } else {

            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            try {
                // post defers the resize until the view is attached and laid out, so its
                // layoutParams exist. A failure here is only printed.
                binding.navView.post {
                    adjustDrawerWidth()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
                // Opening the drawer while home is shown re-checks the home item, which may have
                // been unchecked by an item that launched another activity.
                override fun onDrawerOpened(drawerView: View) {
                    Tracker.track(this@MainServerActivity)
                    val currentFragment = getFragmentOf(this@MainServerActivity)
                    if (currentFragment is HomeFragment) {
                        selectHomeMenuItem()
                    }
                }

                override fun onDrawerClosed(drawerView: View) {
                    val currentFragment = getFragmentOf(this@MainServerActivity)
                    if (currentFragment is HomeFragment) {
                        setNavigationLocked(false)
                    }
                }

                override fun onDrawerStateChanged(state: Int) {}

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            })
            // Draws the hamburger icon to match the drawer's current state. Only phones reach this
            // call.
            drawerToggle!!.syncState()
        }
        binding.navView.setNavigationItemSelectedListener(this)
        updateNavHeader()
        // Null tint lists let menu icons and text keep their own colours.
        binding.navView.itemIconTintList = null
        binding.navView.itemTextColor = null
        connectionType = AppDispatchers.storeData.getInt("connectiontype", 1)
        // Built from the static instance, which onCreate assigns just before calling setupViews.
        connectionChecker = NetworkHelper(mainServerActivity!!)
        // Seeds HomeFragment's app name and its server address LiveData from stored values. If no
        // "client_version" is stored, the LiveData is set to null.
        HomeFragment.setAppName(AppDispatchers.storeData.getString("client_name", "Ftp Manager Lite"))
        HomeFragment.getServerAddressLiveData().value = AppDispatchers.storeData.getString("client_version", null)
    }


    /**
     * Fills the drawer header: the version label uses the premium prefix for subscribers, and the
     * upgrade item is hidden for them. The header is assumed to be at index 0.
     */
    private fun updateNavHeader() {
        val headerView = this.navigationView!!.getHeaderView(0)
        val textView2 = headerView.findViewById<TextView>(R.id.tvAppName)
        val textView3 = headerView.findViewById<TextView>(R.id.tvVersionNum)
        textView2.text = getString(R.string.version_info1)
        textView3.text = (if (AppUtils.isPremiumSubscribed()) {
            StringBuilder()
                .append(getString(R.string.version_pre))
        } else {
            StringBuilder()
                .append(getString(R.string.version))
        })
            .append(" ")
            .append("11.4")
            .toString()
        val nav_Menu = this.navigationView!!.menu
        nav_Menu.findItem(R.id.nav_upgrade).isVisible =
            !AppUtils.isPremiumSubscribed()
    }



    fun selectHomeMenuItem() {
        // Assumes the home entry is the first menu item; onBackPressed and onResume make the same
        // assumption.
        navigationView!!.menu.getItem(0).isChecked = true
    }

    /**
     * Stops the session first so the isRunning check in startFtpService can pass. onBackPressed
     * then applies its normal drawer and fragment routing.
     */
    override fun onExitConfirmed() {
        stopSession()
        startFtpService()
        onBackPressed()
    }


    /**
     * showConnectionScreen decides which value AppState.state gets before StartScreen opens: 1 if
     * true, 0 if false. Only "No" unlocks the drawer; "Yes" ends the session and finishes this
     * activity.
     */
    fun showDisconnectDialog(showConnectionScreen: Boolean) {
        val builder = AlertDialog.Builder(this)
        val rootView = View.inflate(this,R.layout.back_button_click_scenario,null)
        builder.setView(rootView)
        val btnNo = rootView.findViewById<Button>(R.id.btnNo)
        val btnYes = rootView.findViewById<Button>(R.id.btnYes)
        val tvTitle = rootView.findViewById<TextView>(R.id.tvTitle)

        tvTitle.text = mainServerActivity!!.getString(
            R.string.do_you_want_to_disconnect_the_client,
            HomeFragment.getAppName()
        )
        val alert = builder.create()
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.show()

        btnYes.setOnClickListener {
            alert.dismiss()
            stopSession()
            AppState.state = if (showConnectionScreen) 1 else 0
            MainServerActivity.Companion.getActivity()!!.startActivity(
                Intent(
                    MainServerActivity.Companion.getActivity(),
                    StartScreen::class.java
                )
            )
            finish()
        }

        btnNo.setOnClickListener {
            setNavigationLocked(false)
            alert.dismiss()
        }


    }

    /**
     * If SessionThread.CHANGE_STATUS is set, the user is asked before disconnecting. Otherwise the
     * app goes straight to StartScreen, stops the service and finishes every activity in the task.
     */
    fun handleBackFromHome() {
        if (SessionThread.CHANGE_STATUS) {
            showDisconnectDialog(false)
        } else {
            startActivity(Intent(mainServerActivity, StartScreen::class.java))
            stopFtpService()
            AppState.state = 0
            finishAffinity()
        }
    }

    /**
     * Each call replaces the container and adds a back stack entry. A null fragment skips the
     * transaction, but ads are still toggled, and null counts as "show". adController must already
     * exist.
     */
    fun showFragment(fragment: Fragment?) {
        if (fragment != null) {
            val beginTransaction = supportFragmentManager.beginTransaction()
            beginTransaction.replace(R.id.fl_fragment, fragment, this.fragmentTag)
            beginTransaction.addToBackStack(null)
            beginTransaction.commit()
        }
        if (fragment is MoreAppsFragment || fragment is FeedbackFragment) {
            adController!!.hideAds()
        } else {
            adController!!.showAds()
        }
    }

    override fun startFtpService() {
        // Starts the service only if it is not running and FTPServerService.instance is non-null.
        // An exception from startForegroundService is printed, not rethrown.
        if (!FTPServerService.isRunning && FTPServerService.instance != null) {
            val serviceIntent = Intent(this, FTPServerService::class.java)
            try {
                startForegroundService(serviceIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    public fun releaseServices() {
        // Both unregisters share one try. If the first throws, the second is skipped, but
        // stopFtpService still runs after the catch.
        try {
            unregisterReceiver(connectionReceiver)
            unregisterReceiver(bootReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        stopFtpService()
    }


    override fun stopFtpService() {
        if (FTPServerService.isRunning) {
            stopService(Intent(this, FTPServerService::class.java))
        }
    }

    /**
     * Restart is just stop then start, so the start conditions in startFtpService still decide
     * whether the service comes back.
     */
    override fun restartFtpService() {
        stopFtpService()
        startFtpService()
    }

    /**
     * Ends the session, clears every notification and closes all activities in the task.
     */
    override fun onFinishRequested() {
        stopSession()
        cancelNotifications()
        finishAffinity()
    }

    /**
     * Each fragment branch does nothing if that fragment is already shown. The page index is
     * recorded so onResume can restore the checked tablet item, and returning true marks the
     * tapped item as selected.
     */
    override fun onNavigationItemSelected(it: MenuItem): Boolean {
        Tracker.track(this)
        val itemId = it.itemId
        val currentFragment = getCurrentFragment()
        if (itemId == R.id.nav_home) {
            if (currentFragment !is HomeFragment) {
                val homeFragment = HomeFragment()
                showFragment(homeFragment)

                MainServerActivity.Companion.setPageIndex(0)
            }
        } else if (itemId == R.id.nav_connection_method) {
            // An active session asks via the dialog, which sets state 1 on "Yes". Otherwise the
            // app goes straight to StartScreen with AppState.state 1.
            if (SessionThread.CHANGE_STATUS) {
                showDisconnectDialog(true)
            } else {
                getActivity()!!.startActivity(
                    Intent(
                        getActivity(),
                        StartScreen::class.java
                    )
                )
                stopSession()
                AppState.state = 1
                finish()
            }
            // These run right after the dialog is shown, so the page index becomes 1 even if the
            // user then answers "No".
            setNavigationLocked(false)
            MainServerActivity.Companion.setPageIndex(1)
        } else if (itemId == R.id.nav_share) {
            if (currentFragment !is ShareFragment) {

                toolbar!!.title = getString(R.string.shareThisApp)
                val shareFragment = ShareFragment.newInstance(
                    getString(R.string.app_name),
                    getString(R.string.shareThisAppLine3),
                    R.mipmap.ic_launcher,
                    getString(R.string.app_name),
                    getString(R.string.use_pc_to_mobile_app_to_move_data_between_your_pc_an_an_android)
                )
                // The tablet instance differs only in its second text argument. Both instances are
                // built, and one is chosen below.
                val shareFragmentTab = ShareFragment.newInstance(
                    getString(R.string.app_name),
                    getString(R.string.shareThisAppLine3_tab),
                    R.mipmap.ic_launcher,
                    getString(R.string.app_name),
                    getString(R.string.use_pc_to_mobile_app_to_move_data_between_your_pc_an_an_android)
                )
                if (DeviceType.isTablet(this)) {
                    showFragment(shareFragmentTab)
                } else {
                    showFragment(shareFragment)
                }
                // Locking hides the hamburger and shows an up arrow, so leaving this page goes
                // through onBackPressed.
                setNavigationLocked(true)
                MainServerActivity.Companion.setPageIndex(2)
            }
        } else if (itemId == R.id.nav_upgrade) {
            openUpgradeScreen()
        } else if (itemId == R.id.nav_tutorial) {

            // The tutorial and the forum open separate activities, so the home item is re-checked
            // and the drawer left unlocked for the return.
            selectHomeMenuItem()
            val intent = Intent(this, TutorialActivity::class.java)
                .putExtra("VIDEO_ID", getString(R.string.pctm_tutorial_url))
            startActivity(intent)
            setNavigationLocked(false)
        } else if (itemId == R.id.nav_support_forum) {
            selectHomeMenuItem()
            val intent = Intent(mainServerActivity, ActivityWebView::class.java)
            // The forum address and screen title travel as the extras "links" and "title".
            intent.putExtra("links", "https://www.vendor.example/forums/pc-to-mobile-transfer")
            intent.putExtra("title", getString(R.string.support_forum))
            startActivity(intent)
            selectHomeMenuItem()
            setNavigationLocked(false)
        } else if (itemId == R.id.nav_about) {
            if (currentFragment !is AboutFragment) {
                toolbar!!.title = getString(R.string.about_us)
                // Chooses the same premium or plain version prefix that updateNavHeader uses.
                var appVersion =
                    this.getString(R.string.version) + " " + "11.4"
                if (AppUtils.isPremiumSubscribed()) {
                    appVersion =
                        this.getString(R.string.version_pre) + " " + "11.4"
                }
                val appName = this.getString(R.string.app_name)

                showFragment(
                    AboutFragment.newInstance(
                        appName,
                        appVersion,
                        R.mipmap.ic_launcher
                    )
                )
                setNavigationLocked(true)
                MainServerActivity.Companion.setPageIndex(3)
            }
        } else if (itemId == R.id.nav_more_apps) {
            if (currentFragment !is MoreAppsFragment) {
                toolbar!!.title = getString(R.string.more_apps)
                showFragment(MoreAppsFragment.newInstance("evtavik.com.pctomobiletransfer"))
                setNavigationLocked(true)
                MainServerActivity.Companion.setPageIndex(4)
            }
        } else if (itemId == R.id.nav_feedback) {
            if (currentFragment !is FeedbackFragment) {

                toolbar!!.title = getString(R.string.feedback)
                // The subscription label is computed when the item is tapped, so it reflects the
                // stored flags at that moment.
                showFragment(
                    FeedbackFragment.newInstance(
                        46,
                        "11.4",
                        354,
                        getSubscriptionLabel(),
                        getString(R.string.market_uri)
                    )
                )
                setNavigationLocked(true)
                MainServerActivity.Companion.setPageIndex(5)
            }
        }
        if (!DeviceType.isTablet(this)) {
            // GravityCompat.START is the same edge onBackPressed checks; tablets keep the drawer open
            // after a selection.
            drawerLayout!!.closeDrawer(GravityCompat.START)
        }
        // Tracker.track runs both on entry and here for every selection, whichever branch ran.
        Tracker.track(this)
        return true
    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val currentFragment = getCurrentFragment()
        // Request code 115 registers the boot receiver, but only if storage permission is now
        // held. Results of every request are then forwarded to HomeFragment only.
        if (requestCode == 115 && AppUtils.hasStoragePermission(mainServerActivity!!)) {
            registerBootReceiver()
        }
        if (currentFragment is HomeFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back works in three ways. An open drawer closes on phones; on tablets that press does
     * nothing. On home it defers to handleBackFromHome. Any other fragment is replaced by a new
     * HomeFragment and the menu is reset, without calling super, so the back stack is never popped
     * here.
     */
    override fun onBackPressed() {
        if (drawerLayout != null && drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            if (!DeviceType.isTablet(this)) {
                drawerLayout!!.closeDrawer(GravityCompat.START)
            }
        } else if (getCurrentFragment() is HomeFragment) {
            handleBackFromHome()
        } else {
            setNavigationLocked(false)
            showFragment(HomeFragment())

            MainServerActivity.Companion.setPageIndex(0)
            navigationView!!.menu.getItem(0).isChecked = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainServerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before setupViews, which reads mainServerActivity with !!.
        mainServerActivity = this
        // allows network access on the main thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        setupViews()
        registerBootReceiver()
        val adView = findViewById<AdView>(R.id.adView)
        val imageView = findViewById<AdImageView>(R.id.imgAd)
        val adsLayout = findViewById<LinearLayout>(R.id.ll_ads)
        val layoutParams = adsLayout.layoutParams as ConstraintLayout.LayoutParams
        // Sizes the ad strip for LEADERBOARD (90dp) on tablets and large screens, or SMART_BANNER
        // otherwise; getHeightInPixels applies this context's density, so 90dp at density 2 is 180
        // px.
        layoutParams.height =
            (if (DeviceType.isTablet(this) || DeviceType.isLargeScreen(this)) AdSize.LEADERBOARD else AdSize.SMART_BANNER).getHeightInPixels(
                this
            )
        adController = BannerAdManager(adView, imageView, adsLayout, this, this)
        HomeFragment.setStateRestored(false)
        // A fresh launch clears the file log table on the IO dispatcher. A recreation instead
        // marks HomeFragment as restored and broadcasts a proxy reload.
        if (savedInstanceState == null) {
            lifecycleScope.launch(AppDispatchers.ioDispatcher) {
                FileLogDatabase.getDatabase(this@MainServerActivity).dao.deleteAll()
            }
        } else {
            HomeFragment.setStateRestored(true)
            val intent = Intent("pctomobile.action_reload_proxy")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        // Must follow the adController assignment, because showFragment calls it with !!.
        showFragment(HomeFragment())
    }


    override fun onDestroy() {
        // Unregisters both receivers and stops the service before the framework tears the activity
        // down.
        releaseServices()
        super.onDestroy()
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent carrying any "isSDCardReq" extra pushes 101 into HomeFragment's connection
        // type LiveData.
        if (intent.getStringExtra("isSDCardReq") != null && HomeFragment.getConnectionTypeLiveData() != null) {
            HomeFragment.getConnectionTypeLiveData().value = 101
        }
    }

    override fun onResume() {
        super.onResume()
        adController!!.showAds()
        // The service starts only once storage permission is held. On tablets the saved page index
        // is mapped to a drawer position; for example, index 3 (about) checks item 8.
        if (AppUtils.hasStoragePermission(this)) {
            startFtpService()
        }
        Log.d("TAG", "onResume: " + MainServerActivity.Companion.getPageIndex())
        if (DeviceType.isTablet(this)) {
            when (MainServerActivity.Companion.getPageIndex()) {
                0, 1 -> navigationView!!.menu.getItem(0).isChecked = true
                2 -> navigationView!!.menu.getItem(5).isChecked = true
                3 -> navigationView!!.menu.getItem(8).isChecked = true
                4 -> navigationView!!.menu.getItem(7).isChecked = true
                5 -> navigationView!!.menu.getItem(6).isChecked = true
            }
        }
        if (getCurrentFragment() is HomeFragment) {
            setNavigationLocked(false)
        }
    }

    override fun openUpgradeScreen() {
        startActivity(Intent(this, UpgradeScreen::class.java))
        selectHomeMenuItem()
    }

    public fun cancelNotifications() {
        (getSystemService("notification") as NotificationManager).cancelAll()
    }

    /**
     * Registers only when storage permission is held. RECEIVER_NOT_EXPORTED limits it to
     * broadcasts from inside the app, and setController gives the receiver this activity.
     */
    fun registerBootReceiver() {
        if (AppUtils.hasStoragePermission(this)) {
            try {
                val intentFilter = IntentFilter()
                intentFilter.addAction("pctomobile.action_dissconnected")
                intentFilter.addAction("pctomobile.action_dissconnected_exit")
                bootReceiver = BootReceiver()
                ContextCompat.registerReceiver(this, bootReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
                bootReceiver!!.setController(this)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stops the service if it is running, clears SessionThread.CHANGE_STATUS and pushes 100 into
     * HomeFragment's LiveData, if that LiveData exists.
     */
    fun stopSession() {
        val intent = Intent(this, FTPServerService::class.java)
        if (FTPServerService.isRunning) {
            stopService(intent)
        }
        SessionThread.CHANGE_STATUS = false
        if (HomeFragment.getConnectionTypeLiveData() != null) {
            HomeFragment.getConnectionTypeLiveData().value = 100
        }
    }

    /**
     * Has no effect on tablets. Locking closes the drawer, swaps the hamburger for an up arrow
     * that acts as back, and unlocking reverses each step; syncState then redraws the hamburger
     * for the current drawer state.
     */
    fun setNavigationLocked(isLocked: Boolean) {
        if (!DeviceType.isTablet(this)) {
            if (isLocked) {
                drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                drawerToggle!!.setDrawerIndicatorEnabled(false)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                drawerToggle!!.setToolbarNavigationClickListener(View.OnClickListener { this.onBackButtonClick(this,it) })
                return
            }
            drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            drawerToggle!!.setDrawerIndicatorEnabled(true)
            drawerToggle!!.setToolbarNavigationClickListener(null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            drawerToggle!!.syncState()
        }
    }

    /**
     * Decides whether the link matching connectionType is still up. When it is down during an
     * active session, it clears the session flag and tells listeners to wait for a client.
     */
    inner class ConnectionStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val isConnected: Boolean
            val connectionType = getConnectionType(this@MainServerActivity)
            val connectionChecker = getConnectionChecker(this@MainServerActivity)

            isConnected = when (connectionType) {
                1 -> connectionChecker!!.isOnWifi()
                2 -> connectionChecker!!.isWifiApEnabled()
                3 -> {
                    val isProxyConnected = connectionChecker!!.isConnectedToInternet()
                    // In internet mode, if the network is reachable but no proxy connector exists,
                    // a local broadcast asks for the proxy to be reloaded.
                    if (isProxyConnected && Globals.getProxyConnector() == null) {
                        val reloadProxyIntent =
                            Intent("pctomobile.action_reload_proxy")

                        LocalBroadcastManager.getInstance(this@MainServerActivity).sendBroadcast(reloadProxyIntent)
                    }
                    isProxyConnected
                }
                else -> connectionChecker!!.isOnWifi()
            }

            // Since isConnected is false here, the second test only passes when CHANGE_STATUS was
            // true. For example, losing Wi-Fi mid-session clears the flag and broadcasts "waiting
            // for client", while losing it with no session does nothing.
            if (!isConnected && SessionThread.CHANGE_STATUS != isConnected) {
                SessionThread.CHANGE_STATUS = false
                val updateWaitingIntent = Intent("pctomobile.action_update_waiting_for_client")
                LocalBroadcastManager.getInstance(this@MainServerActivity).sendBroadcast(updateWaitingIntent)
            }
            // 100 is pushed on every broadcast, whether the link is up or down.
            if (HomeFragment.getConnectionTypeLiveData() != null) {
                HomeFragment.getConnectionTypeLiveData().value = 100
            }
        }
    }

}
