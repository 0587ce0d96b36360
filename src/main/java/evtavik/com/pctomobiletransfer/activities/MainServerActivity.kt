/*
 * Hosts the main screen of the file-transfer app: it keeps a home fragment at the base of a single
 * container, swaps side screens over it from the navigation drawer, and starts or stops the FTP
 * server service as the screen and network change. Startup runs init, which reads the stored
 * connection type and picks either a network callback or a broadcast receiver to watch
 * connectivity; unregisterListeners later undoes the same choice. Screen changes go through
 * showFragment, which pops back to home or replaces the side screen, then shows or hides the
 * banner ad. Server control is shared with the service through static flags on FTPServerService
 * and SessionThread.
 */
package evtavik.com.pctomobiletransfer.activities

import notification.NotificationActions
import interfaces.MainServerInterface
import interfaces.ServiceInterface
import databinding.ActivityMainBinding
import common.DeviceInfo
import dialogs.ConfirmDialog
import app.promo.MessageFragment
import app.promo.MoreAppsFragment
import app.promo.ShareFragment
import app.promo.SubscriptionFragment
import ftp.home.HomeFragment
import app.main.AppDispatchers
import app.main.AppUtils
import app.main.BannerAdManager
import app.main.NetworkChangeCallback
import app.main.NetworkHelper
import app.main.StopStateObserver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.activities.TutorialActivity
import com.google.android.gms.ads.AdSize
import com.google.android.material.navigation.NavigationView

import evtavik.com.pctomobiletransfer.R
import evtavik.com.pctomobiletransfer.ftpserver.FTPServerService
import evtavik.com.pctomobiletransfer.ftpserver.ProxyConnector
import evtavik.com.pctomobiletransfer.ftpserver.SessionThread
import evtavik.com.pctomobiletransfer.receiver.NotificationReceiver
import evtavik.com.pctomobiletransfer.transferLog.FileLogDatabase

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own drawer listener, notification controller and the server-control interface used
 * by other components, so fragments and receivers call back into this instance.
 */
class MainServerActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    NotificationActions,
    MainServerInterface,
    ServiceInterface {

    private lateinit var binding: ActivityMainBinding
    private var drawerToggle: ActionBarDrawerToggle?=null
    private var connectivityReceiver: ConnectivityReceiver?=null
    /**
     * Holds 0 only until init reads the stored value; the rest of the class treats 2 as hotspot, 3
     * as internet, and anything else as Wi-Fi.
     */
    private var connectionType=0
    private var serverState:NetworkHelper?=null
    private var adsManager: BannerAdManager?=null

    /**
     * Kept so onDestroy can dismiss a still-open confirm dialog before the window goes away.
     */
    private var dialog: ConfirmDialog?=null
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var networkCallback: NetworkChangeCallback
    /**
     * Registered on the process lifecycle in init and removed in unregisterListeners;
     * startFtpService asks it whether the whole app is stopped.
     */
    private lateinit var appLifecycleObserver: StopStateObserver
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder().permitAll().build()
        )

        // init must run before setupAds and showHomeOnStart, because it sets up the toolbar,
        // drawer and connectivity state they rely on.
        init()
        registerNotificationController()
        setupAds()


        // Starts from false; the recreated branch below flips it to true, and showHomeOnStart may
        // reset it again when storage access is missing.
        HomeFragment.setStateRestored(false)


        // Only a fresh launch clears the transfer log, on the IO dispatcher; a recreated screen
        // keeps the log and asks the service to reload its proxy instead.
        if (savedInstanceState==null){
            val fileLogDatabase=FileLogDatabase.getDatabase(this)
            lifecycleScope.launch(AppDispatchers.ioDispatcher) {
                fileLogDatabase.dao.deleteAll()
            }
        }else{
            HomeFragment.setStateRestored(true)

            val intent=Intent("pctomobile.action_reload_proxy").apply {
                setPackage(packageName)
            }

            // The service listens through LocalBroadcastManager, so the broadcast is sent there.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }

        showHomeOnStart()
        // Every back press, from any screen, is routed through onBackAction instead of the default
        // fragment pop.
        onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                onBackAction()
            }
        })

    }

    override fun onPause() {
        super.onPause()
        // The banner ad view is paused, resumed and destroyed in step with the activity's
        // lifecycle.
        binding.appBarMain.adView.pause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Re-checks the first drawer item, which is the home entry, after the saved state has been
        // applied.
        selectHomeMenuItem()
    }

    override fun onResume() {
        super.onResume()
        binding.appBarMain.adView.resume()
        updateMenuVisibility()

        // adsManager is set in setupAds during onCreate, so by the time the screen resumes it is
        // normally present.
        if (adsManager != null) {
            adsManager?.showAds()
        }
        // Run background work in IO dispatcher
        lifecycleScope.launch(AppDispatchers.ioDispatcher) {
            // Types 1 and 2 pass without asking; only other types, such as 3, need
            // isConnectedToInternet to be true. For example, a stored type of 3 with no internet
            // leaves the server stopped.
            val networkCheckPassed = serverState?.isConnectedToInternet() == true ||
                    connectionType == 2 ||
                    connectionType == 1

            // Come back to Main thread for UI-related task
            withContext(AppDispatchers.mainDispatcher) {
                // The server is started only with storage permission granted, and the check runs
                // back on the main dispatcher.
                if (AppUtils.hasStoragePermission(this@MainServerActivity) && networkCheckPassed) {
                    startFtpService()
                }
            }
        }

        val currentFragment = findCurrentFragment()
        // The class is compared exactly, so a subclass of HomeFragment would not re-select the
        // home item.
        if (currentFragment?.javaClass==HomeFragment::class.java){
            selectHomeMenuItem()
        }

    }

    override fun onDestroy() {
        binding.appBarMain.adView.destroy()
        if (dialog?.isShowing == true) dialog?.dismiss()
        dialog = null
        // unregisterListeners also stops the FTP service, so closing the screen stops the server.
        unregisterListeners()
        super.onDestroy()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getStringExtra("isSDCardReq") != null) {
            // An intent carrying the isSDCardReq extra, with any value, pushes 101 into the
            // connection-type live data that HomeFragment exposes.
            HomeFragment.getConnectionTypeLiveData().setValue(101)
        }

        // Opening from the notification returns to home and gives the drawer indicator back.
        if (intent.getBooleanExtra("called_from_notification",false)){
            showFragment(HomeFragment())
            setDrawerEnabled(false)
        }

    }
    /**
     * stopServerAndReset clears CHANGE_STATUS first, so when onBackAction is on home it goes
     * straight to the connection-method screen without the disconnect dialog.
     */
    override fun onExitConfirmed() {
        stopServerAndReset()
        onBackAction()
    }

    /**
     * Stops the server, removes the app's notifications and closes every activity in this task.
     */
    override fun onFinishRequested() {
        stopServerAndReset()
        cancelNotifications()
        finishAffinity()

    }
    /**
     * Builds the session state from preferences and wires up drawer, connectivity watching and the
     * home fragment. It runs once per onCreate.
     */
    private fun init(){
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        appLifecycleObserver = StopStateObserver()
        // Observing the process lifecycle lets startFtpService skip starting while the app as a
        // whole is in the background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)


        AppDispatchers.run {
            // The stored username is reset on every start of this screen.
            storeData.putString("username", "")
            // The stored type falls back to 1 when nothing is saved, so a first run behaves as a
            // Wi-Fi connection.
            connectionType = storeData.getInt("connectiontype", 1)
            serverState = NetworkHelper(this@MainServerActivity)
            connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = NetworkChangeCallback(this@MainServerActivity,this@MainServerActivity)
            connectivityReceiver = ConnectivityReceiver()
            // ProxyConnector.pre is reset each time the screen is created.
            ProxyConnector.pre = ""
            // Type 3 watches validated internet networks through the callback; every other type
            // listens for connectivity and hotspot broadcasts. unregisterListeners makes the same
            // test, so connectionType must not change between the two.
            if (connectionType == 3)
                registerWifiCallback()
            else
                registerConnectivityReceiver()


            setupNavigation()
            // The client name and version are read from preferences and handed to HomeFragment,
            // with "FTP Manager Lite" as the name when none is stored.
            HomeFragment.setAppName(storeData.getString("client_name","FTP Manager Lite"))
            HomeFragment.getServerAddressLiveData().setValue(storeData.getString("client_version",null))
            // A recreated screen gets its home page back from the saved state.
            if (supportFragmentManager.findFragmentByTag(HOME_TAG) == null) addHomeFragment(HomeFragment())
        }


    }
    /**
     * Listens for the system connectivity broadcast and the Wi-Fi hotspot state broadcast;
     * ConnectivityReceiver turns each into a session status.
     */
    private fun registerConnectivityReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("android.net.conn.CONNECTIVITY_CHANGE")
            addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
        }
        ContextCompat.registerReceiver(this, connectivityReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Undoes whichever listener init registered, detaches the lifecycle observer and stops the
     * server. For type 3 the callback's own thread is also stopped.
     */
    private fun unregisterListeners() {
        if (connectionType==3){
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallback.stopThread()
        }else
            connectivityReceiver?.let { unregisterReceiver(it) }
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
        stopFtpService()
    }

    /**
     * Clearing CHANGE_STATUS makes onConnectionItemClick skip the disconnect confirmation
     * afterwards.
     */
    private fun stopServerAndReset() {
        stopFtpService()
        SessionThread.CHANGE_STATUS = false
    }

    /**
     * On home, back means leaving to the connection-method screen; on any other screen it returns
     * to home and re-checks the home menu item.
     */
    private fun onBackAction() {
        val currentFragment = findCurrentFragment()
        if (currentFragment is HomeFragment) {
            onConnectionItemClick()
        } else {
            setDrawerEnabled(false)
            showFragment(HomeFragment())
            binding.navView.getMenu().getItem(0).setChecked(true)
        }
    }


    /**
     * HOME_TAG is used both as the fragment tag and as the back-stack entry name.
     */
    private fun addHomeFragment(fragment: Fragment) {

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.add(R.id.fl_fragment, fragment, HOME_TAG)
        // The home fragment sits at the bottom of the back stack; side screens are stacked above
        // it and popped back to it.
        ft.addToBackStack(HOME_TAG)
        ft.commit()
    }

    private fun setupAds() {
        val adContainerParams =
            binding.appBarMain.llAds.layoutParams as ConstraintLayout.LayoutParams

        // Phones get the adaptive banner height from AppUtils; tablets and large screens reserve
        // leaderboard height.
        if (!DeviceInfo.isTablet(this) && !DeviceInfo.isLargeScreen(this)) {
            adContainerParams.height = AppUtils.getBannerAdHeight(this)

        }else{
            adContainerParams.height = AdSize.LEADERBOARD.getHeightInPixels(this)
        }

        adsManager = BannerAdManager(
            binding.appBarMain.adView, binding.appBarMain.imgAd,
            binding.appBarMain.llAds, this,
            this
        )

    }

    private fun selectHomeMenuItem() {
        binding.navView.getMenu().getItem(0).setChecked(true)
    }
    /**
     * Phones are locked to portrait with a working drawer toggle; tablets are locked to landscape
     * and get no drawer listener or toggle sync, and setDrawerEnabled returns at once for them.
     */
    private fun setupNavigation() {
        updateTitle()
        setSupportActionBar(binding.appBarMain.toolbar)
        drawerToggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            binding.appBarMain.toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        val screenOrientation = if (DeviceInfo.isTablet(this)) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }else{

            binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerClosed(drawerView: View) {}
                // Opening the drawer while home is showing re-checks the home item, since side
                // screens may have checked another entry.
                override fun onDrawerOpened(drawerView: View) {
                    if (findCurrentFragment() is HomeFragment)
                        selectHomeMenuItem()
                }
                override fun onDrawerStateChanged(newState: Int) {}
                override fun onDrawerSlide(
                    drawerView: View,
                    slideOffset: Float
                ) { }
            })

            drawerToggle?.syncState()
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        requestedOrientation = screenOrientation
        binding.navView.setNavigationItemSelectedListener(this)
        updateNavHeader()
        // A null tint and text color keep the menu icons and labels in the colors they are defined
        // with.
        binding.navView.setItemIconTintList(null)
        binding.navView.setItemTextColor(null)
    }
    /**
     * The parameter reads in reverse: true hides the drawer icon and shows an up arrow that runs
     * onBackAction, false restores the drawer icon. Tablets are left unchanged.
     */
    private fun setDrawerEnabled(disable: Boolean) {
        if (DeviceInfo.isTablet(this)) return

        drawerToggle?.setDrawerIndicatorEnabled(!disable)
        val supportActionBar = supportActionBar
        if (supportActionBar!=null){
            supportActionBar.setDisplayHomeAsUpEnabled(disable)
        }
        if (disable) {
            drawerToggle?.setToolbarNavigationClickListener { onBackAction() }
        } else {
            drawerToggle?.syncState()
        }
    }

    // NavigationView.OnNavigationItemSelectedListener
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Tablets skip closing the drawer, matching setupNavigation, which sets up no drawer
        // toggle for them.
        if (!DeviceInfo.isTablet(this))
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        when (item.itemId) {

            R.id.nav_about -> showAboutFragment()

            R.id.nav_connection_method -> onConnectionItemClick()

            R.id.nav_feedback -> showFeedbackFragment()

            R.id.nav_home -> showFragment(
                HomeFragment())

            R.id.nav_more_apps -> showMoreAppsFragment()

            R.id.nav_share -> showShareFragment()

            R.id.nav_support_forum -> openForum()

            R.id.nav_tutorial -> openTutorial()

            R.id.nav_upgrade -> openUpgradeScreen()

        }

        // Returning true for every id, including ones not listed, marks the tapped item as
        // selected.
        return true
    }

    /**
     * Asks before disconnecting a client; only the positive button stops the server and moves to
     * the connection-method screen, while the negative button leaves everything as it was.
     */
    private fun showConnectionDialog() {
        dialog = ConfirmDialog(
            this, resources.getString(R.string.pc_to_mobile_transfer),
            resources.getString(R.string.do_you_want_to_disconnect_the_client, HomeFragment.getAppName()),
            resources.getString(R.string.yes),
            resources.getString(R.string.no), object :
                ConfirmDialog.ConfirmDialogListener {
                override fun onNegativeClick() {}
                override fun onPositiveClick() {
                    stopServerAndReset()
                    val intent = Intent(this@MainServerActivity, ConnectionMethodActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })
        dialog?.show()
    }
    private fun onConnectionItemClick() {
        // CHANGE_STATUS true means a client session is active, so the user must confirm first;
        // otherwise the server is stopped and this screen is replaced at once.
        if (SessionThread.CHANGE_STATUS){
            showConnectionDialog()
        }else {
            stopServerAndReset()
            startActivity(Intent(this, ConnectionMethodActivity::class.java))
            finish()
        }

    }

    private fun showMoreAppsFragment() {
        val title = getString(R.string.more_apps)
        binding.appBarMain.toolbar.setTitle(title)
        // The app's own package is passed to the more-apps screen.
        val moreApps=MoreAppsFragment.newInstance(MORE_APP_PACKAGE)
        showFragment(moreApps)
        setDrawerEnabled(true)
    }

    private fun showFeedbackFragment() {
        val title = getString(R.string.feedback)
        binding.appBarMain.toolbar.setTitle(title)
        // The subscription screen also receives the plan summary from getSubscriptionStatus and
        // the market link from resources.
        val subscriptionFragment=SubscriptionFragment.newInstance(
            46,
            "11.5",
            447,
            getSubscriptionStatus(),
            getString(R.string.market_uri))
        showFragment(subscriptionFragment)
        setDrawerEnabled(true)
    }
    private fun showShareFragment() {
        val title = getString(R.string.shareThisApp)
        binding.appBarMain.toolbar.setTitle(title)

        val phoneFragment=
            ShareFragment.newInstance(
                getString(
                    R.string.app_name),
                getString(
                    R.string.shareThisAppLine3),
                R.mipmap.ic_launcher,getString(
                    R.string.app_name),
                getString(
                    R.string.use_pc_to_mobile_app_to_move_data_between_your_pc_an_an_android
                )
            )


        val tabletFragment = ShareFragment.newInstance(
            getString(R.string.app_name),
            getString(R.string.shareThisAppLine3_tab),
            R.mipmap.ic_launcher,getString(
                R.string.app_name),
            getString(
            R.string.use_pc_to_mobile_app_to_move_data_between_your_pc_an_an_android))


        // Tablets get the instance built with shareThisAppLine3_tab, phones the one built with
        // shareThisAppLine3; all other arguments are the same.
        if (DeviceInfo.isTablet(this))
            showFragment(tabletFragment)
        else
            showFragment(phoneFragment)

        // Like the other side screens, sharing swaps the drawer icon for a back arrow.
        setDrawerEnabled(true)
    }

    private fun openForum() {
        val forumIntent= Intent(this, ActivityWebView::class.java)
        val link="https://www.forum.example/forums/topics26_PC-to-Mobile-Transfer.aspx"
        forumIntent.putExtra("links",link)
        forumIntent.putExtra("title",getString(R.string.support_forum))
        startActivity(forumIntent)
        // After launching the external screen the container falls back to home, so returning from
        // it lands there; if home is already showing this does nothing.
        showFragment(HomeFragment())
    }

    private fun openTutorial() {
        val intent=Intent(this, TutorialActivity::class.java)
            .putExtra("VIDEO_ID",getString(R.string.pctm_tutorial_url))
        startActivity(intent)
        showFragment(HomeFragment())
    }

    private fun showAboutFragment() {
        binding.appBarMain.toolbar.setTitle(getString(R.string.about_us))
        // The 11.5 suffix also appears in showFeedbackFragment and updateNavHeader and must be
        // changed in all three places.
        val version="${getString(R.string.version)} 11.5"
        // Premium subscribers see the version_pre label in place of the plain version label.
        val versionName= if (AppUtils.isPremiumSubscribed())
            "${getString(R.string.version_pre)} 11.5"
        else
            version
        val message = MessageFragment.newInstance(getString(R.string.app_name),
            versionName,
            R.mipmap.ic_launcher)
        showFragment(message)
        setDrawerEnabled(true)
    }

    /**
     * Only the type of the passed fragment matters for home: a HomeFragment argument is never
     * added, the existing one is uncovered by popping the back stack. A null argument does
     * nothing.
     */
    private fun showFragment(newFragment: Fragment?) {
        val prevFragment=findCurrentFragment()
        // Asking for the screen already shown does nothing, so repeated menu taps add no
        // back-stack entries.
        if (prevFragment?.javaClass==newFragment?.javaClass)
            return

        newFragment?.let {
            when (it) {
                is HomeFragment -> popNonHomeFragment()
                else -> showNonHomeFragment(it)
            }
            // Ads are updated only after a real change; the early return above leaves them as they
            // are.
            updateAdsForFragment(it)
        }
    }

    /**
     * Replacing under NON_HOME_TAG and adding it to the back stack lets popNonHomeFragment remove
     * side screens by name.
     */
    private fun replaceNonHomeFragment(fragment: Fragment) {
        val ft=supportFragmentManager.beginTransaction()
        ft.replace(R.id.fl_fragment,fragment, NON_HOME_TAG)
        ft.addToBackStack(NON_HOME_TAG)
        ft.commit()
    }

    private fun updateAdsForFragment(fragment: Fragment) {
        // The more-apps and subscription screens hide the banner; every other screen shows it.
        when (fragment) {
            is MoreAppsFragment,
            is SubscriptionFragment->
                if (adsManager != null) {
                    adsManager?.hideAds()
                }

            else -> {
                if (adsManager != null) {
                    adsManager?.showAds()
                }
            }
        }
    }

    override fun openUpgradeScreen() {
        val intent= Intent(this, UpgradeScreen::class.java)
        intent.putExtra("is_need_to_open_broadcasting_screen",false)
        startActivity(intent)
        showFragment(HomeFragment())
    }

    /**
     * Without storage permission the restored flag is reset to false before home is shown.
     */
    private fun showHomeOnStart() {
        if (!AppUtils.hasStoragePermission(this)) {
            HomeFragment.setStateRestored(false)
        }
        showFragment(HomeFragment())
    }

    /**
     * The notification receiver is given this activity as controller only when storage permission
     * is granted at creation time.
     */
    fun registerNotificationController() {
        if (AppUtils.hasStoragePermission(this)) {
            NotificationReceiver.setController(this)
        }
    }

    // Cancels every notification this app has posted
    private fun cancelNotifications() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }


    /**
     * Home controls are disabled while a side screen covers them, if a HomeFragment instance
     * exists.
     */
    private fun showNonHomeFragment(fragment: Fragment) {
        replaceNonHomeFragment(fragment)

        HomeFragment.getInstance()?.setControlsEnabled(false)
    }

    /**
     * Pops the named side-screen entries back to the home entry, then re-enables home controls and
     * puts back the connection title that side screens overwrote.
     */
    private fun popNonHomeFragment() {
        supportFragmentManager.popBackStack(NON_HOME_TAG,FragmentManager.POP_BACK_STACK_INCLUSIVE)
        HomeFragment.getInstance()?.setControlsEnabled(true)
        updateTitle()
    }

    private fun findCurrentFragment()=
        supportFragmentManager.findFragmentById(R.id.fl_fragment)

    /**
     * Starts the service only when it is not running, FTPServerService.instance is set, and the
     * app is not stopped; any failed condition makes the call do nothing.
     */
    override fun startFtpService(){
        if (!FTPServerService.isRunning && FTPServerService.instance !=null) {
            if (!appLifecycleObserver.isStopped()) {
                Log.d(TAG, "startFtpServerService: FTPServerService ${FTPServerService.isRunning}")
                startForegroundService(Intent(this, FTPServerService::class.java))
            }
        }
    }

    // Stops the server and starts it again, e.g. after the password changed.
    override fun restartFtpService() {
        // Stop runs first; if the service still reports running afterwards, startFtpService's
        // guard skips the start.
        stopFtpService()
        startFtpService()
    }

    // Refreshes what depends on the plans: the Upgrade item.
    fun updatePlans() {
        updateMenuVisibility()
    }

    override fun stopFtpService() {
        Log.d(TAG, "stopFtpServerService: FTPServerService.isRunning ${FTPServerService.isRunning}")

        // Nothing happens when the service is not running; otherwise the static server thread
        // reference is dropped along with the service.
        if (FTPServerService.isRunning) {
            stopService(Intent(this, FTPServerService::class.java))
            FTPServerService.serverThread=null
        }
    }

    /**
     * Monthly is checked first and the else-if skips the annual flag, so both flags true give
     * "Monthly", annual alone gives "Annually", and neither gives "Not Subscribed".
     */
    private fun getSubscriptionStatus(): String {
        val prefs = AppDispatchers.storeData
        var status = ""

        if (prefs.getBoolean("is_premium_monthly_available", false)) {
            status = addSeparator(status)
            status += "Monthly"
        } else if (prefs.getBoolean("is_premium_annually_available", false)) {
            status = addSeparator(status)
            status += "Annually"
        }

        // Return default if both are false
        if (status.isEmpty()) {
            status = "Not Subscribed"
        }

        return status
    }

    /**
     * Appends " | " only to a non-empty status, so the first entry gets no leading separator.
     */
    private fun addSeparator(status: String): String {
        var updatedStatus = status
        if (updatedStatus.isNotEmpty()) {
            updatedStatus += " | "
        }
        return updatedStatus
    }

    /**
     * The callback fires only for networks that report internet and have been validated.
     */
    private fun registerWifiCallback() {

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    /**
     * Inner class so it can read connectionType and serverState, which init sets before
     * registering it.
     */
    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // Type 2 reports whether the hotspot is enabled. Every other type reports whether the
            // device is on Wi-Fi.
            val isConnected: Boolean = if (connectionType == 2)
                serverState!!.isWifiApEnabled()
            else
                serverState!!.isOnWifi()

            AppUtils.handleSessionStatus(context, isConnected)
        }
    }

    /**
     * Called at startup and after popping back to home. For example, a stored type of 2 gives
     * connected_via followed by hotspot, and 1 or 0 falls to the Wi-Fi text.
     */
    fun updateTitle() {
        val formattedTitle = when (connectionType) {

            2 ->
                "${getString(R.string.connected_via)} ${getString(R.string.hotspot)}"

            3 ->
                "${getString(R.string.connected_via)} ${getString(R.string.connection_internet)}"

            else -> "${getString(R.string.connected_via)} ${getString(R.string.wifi)}"
        }
        binding.appBarMain.toolbar.setTitle(formattedTitle)
    }

    /**
     * The first header view holds the version text; the Upgrade item visibility is refreshed with
     * it.
     */
    private fun updateNavHeader(){
        val navHeader:View = binding.navView.getHeaderView(0)
        val navTitle = navHeader.findViewById<TextView>(R.id.tvVersionNum)

        val versionText = if (AppUtils.isPremiumSubscribed())
            "${getString(R.string.version_pre)} 11.5"
        else
            "${getString(R.string.version)} 11.5"

        navTitle.text = versionText
        updateMenuVisibility()
    }

    private fun updateMenuVisibility() {
        val menu: Menu = binding.navView.getMenu()

        val subscribeItem = menu.findItem(R.id.nav_upgrade)
        // The Upgrade item shows only for users who are neither premium nor marked with a paused
        // recent purchase; either flag true hides it.
        val shouldShow = !AppUtils.isPremiumSubscribed() && !AppUtils.isRecentPurchasePaused()
        subscribeItem.setVisible(shouldShow)
    }

    /**
     * NON_HOME_TAG names every side-screen back-stack entry; HOME_TAG names the single home entry.
     */
    companion object {
        private const val TAG = "TAG"
        private const val HOME_TAG = "TAG_HOME_FRAGMENT"
        private const val NON_HOME_TAG = "TAG_NON_HOME_FRAGMENT"
        private const val LOCAL_BROADCAST = "evtavik.com.pctomobiletransfer.LOCAL_BROADCAST"
        private const val MORE_APP_PACKAGE = "evtavik.com.pctomobiletransfer"
    }
}
