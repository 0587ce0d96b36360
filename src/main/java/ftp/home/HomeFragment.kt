/*
 * Runs the main screen of an FTP server app and coordinates storage permission, the server service
 * and the connection details that are shown. A companion object holds state shared across
 * instances: a connected flag, the app name, and three LiveData channels that other code can post
 * to through the public getters. The `connectionTypeLiveData` values 100, 101 and 102 drive
 * `onConnectionChanged`, which can refresh the UI, open the storage-location dialog or update the
 * status line. `updateUi` is the main refresh path: it writes the status, then reads the stored
 * connection type off the main thread and shows either credentials or a permission layout. Server
 * start, stop and restart are delegated to the host activity through `ServiceInterface`.
 */
package ftp.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.activities.TutorialActivity
import com.google.android.material.button.MaterialButton
import evtavik.com.pctomobiletransfer.R
import evtavik.com.pctomobiletransfer.activities.ConnectToActivity
import evtavik.com.pctomobiletransfer.activities.ConnectionMethodActivity
import evtavik.com.pctomobiletransfer.activities.MainServerActivity
import evtavik.com.pctomobiletransfer.ftpserver.Globals
import evtavik.com.pctomobiletransfer.ftpserver.ProxyConnector
import evtavik.com.pctomobiletransfer.ftpserver.SessionThread
import evtavik.com.pctomobiletransfer.receiver.PackageInstallerStatusReceiver
import ftp.home.databinding.HomeBinding
import ftp.listener.HomeInterface
import interfaces.ServiceInterface
import app.filelist.FileListAdapter
import app.main.NetworkHelper
import app.main.PlanCatalog
import app.main.OrientationHelper
import app.main.AppDispatchers
import app.main.AppUtils
import app.main.NumberCodec
import app.main.SdCardPathResolver
import app.main.ShareHelper
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import dialogs.ConfirmDialog
import dialogs.PermissionDialogs
import dialogs.PermissionCallback
import common.DeviceInfo
import com.example.commoncodelibrary.storage.StorageAccessHelper
import com.example.commoncodelibrary.model.StorageType

/**
 * The fragment is the single click listener for its own views and implements `HomeInterface`, so a
 * file-list adapter can ask it for icons, status labels and colours.
 */
class HomeFragment : Fragment(), View.OnClickListener, HomeInterface {

    companion object {
        /**
         * Shared by every instance and kept across view rebuilds; `buildStatusTitle` and the
         * file-list observer set it to true.
         */
        private var isConnected = false
        /**
         * Set in `onCreate` and cleared in `onDestroyView`, so `getInstance()` returns null while
         * no fragment view exists.
         */
        private var instance: HomeInterface? = null
        private var usernameLiveData = MutableLiveData<String>()
        private var connectionTypeLiveData = MutableLiveData<Int>()
        /**
         * Only whether the value is null matters to the waiting label; `updateStatus` also reads
         * its current value as the client name.
         */
        private var serverAddressLiveData = MutableLiveData<String?>()
        /**
         * Used in status strings and share text, and chosen among the three names in
         * `getStatusIcon`; null falls back to the default in `showStatus`.
         */
        private var appName: String? = "FTP Manager Lite"
        // True when the main screen was recreated from saved state.
        private var stateRestored = false

        fun getAppName(): String? { return appName }
        fun getInstance(): HomeInterface? { return instance }
        fun getUsernameLiveData() = usernameLiveData
        fun getConnectionTypeLiveData() = connectionTypeLiveData
        fun getServerAddressLiveData() = serverAddressLiveData
        fun setAppName(appName: String?) { HomeFragment.appName = appName }
        fun setIsConnected(isConnectedStatus: Boolean) { isConnected = isConnectedStatus }
        fun setStateRestored(restored: Boolean) { stateRestored = restored }

    }

    private lateinit var binding: HomeBinding
    /**
     * Elapsed-realtime time of the last accepted action-button click, used by `isRapidClick`;
     * starting at 0 lets the first click through.
     */
    private var lastClickTime: Long = 0
    /**
     * Each dialog reference is kept so an older instance can be dismissed before a new one is
     * shown, and so `onDestroyView` can dismiss it.
     */
    private var errorDialog: ConfirmDialog? = null
    private var warningDialog: ConfirmDialog? = null
    private var connectDialog: ConfirmDialog? = null
    /**
     * Defaults to 1 and is read again from preferences on the IO dispatcher by
     * `loadConnectionType`; only the values 1, 2 and 3 are acted on.
     */
    private var connectionType: Int = 0

    private var networkHelper: NetworkHelper? = null
    private var adapter: FileListAdapter? = null

    /**
     * Holds the transfer file list; `setupRecyclerView` observes it and the disconnect path in
     * `showConnectDialog` clears it.
     */
    private val homeViewModel: HomeViewModel by viewModels()

    /**
     * Returns from the all-files-access settings screen. The server starts only when access is now
     * granted, and the notification is cancelled in every case. The settings screen normally
     * returns no data, so `handleStorageResult` usually returns at its null check.
     */
    private var allFilesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        warningDialog?.let { if (it.isShowing) it.dismiss() }
        Log.d("gdd", ": "+result.resultCode+" and "+result.data)
        if (Environment.isExternalStorageManager()) {
            updateUi()
            startServer()
        } // permission granted.

        handleStorageResult(result.data)
        cancelNotification()
    }

    private lateinit var installerStatusReceiver: PackageInstallerStatusReceiver
    /**
     * Mirrors the "is_storage_permission_already_granted" preference; `onResume` uses it so the
     * service restarts only once after permission appears.
     */
    private var storagePermissionGranted = false

    /**
     * Runtime write-permission request, used below API 30. A grant starts the server only while
     * the fragment is attached.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            if (isAdded) {
                startServer()
                updateUi()
            }
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A denial that still allows a rationale records "spdenied". The dialog's positive
            // button checks the permission again before it asks a second time.
            AppDispatchers.storeData.putBoolean("spdenied", true)
            PermissionDialogs.show(requireActivity(), getString(R.string.permission_required), getString(R.string.storage_permission_required), getString(R.string.allow), getString(R.string.ok),object:PermissionCallback{


                override fun onPositiveClick() {
                       if(isWriteStorageGranted){
                           startServer()
                           updateUi()
                       }
                       else{
                           requestWritePermission()
                       }

                }

                override fun onNegativeClick() {

                }

            })
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A denial with no rationale after an earlier recorded denial means the system no
            // longer shows the prompt, so the settings dialog is offered instead. A first denial
            // without the flag does nothing.
            if (AppDispatchers.storeData.getBoolean("spdenied", false)) {
                PermissionDialogs.showSettings(requireActivity(),getString(R.string.permission_denied), getString(R.string.you_have_disabled_permission), getString(R.string.permission_required_message)+getString(R.string.grant_from_settings), getString(R.string.ok), getString(R.string.allow)) {
                    val intent = Intent(requireContext(), ConnectionMethodActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }


    private fun requestWritePermission(){
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }


    /**
     * Below API 29 the system folder picker goes through `treeLauncher` with persistable read and
     * write grants. From API 29 `StorageAccessHelper` is used, and it exists only because
     * `initObservers` creates it on those versions.
     */
    private fun openDocumentTree() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
            treeLauncher.launch(intent)
        } else storageAccessHelper!!.open(41, null, StorageType.SD_CARD)
    }

    private var storageAccessHelper: StorageAccessHelper? = null
    /**
     * Checked each time it is read; `requireContext()` makes it valid only while the fragment is
     * attached.
     */
    private val isWriteStorageGranted: Boolean
        get() = ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED


    /**
     * Handles the pre-API 29 picker result. A result without data only dismisses the dialog; a
     * cancelled pick that has data also cancels the notification.
     */
    private var treeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        warningDialog?.let { if (it.isShowing) it.dismiss()  }

        val data = result.data
        if (data != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                handleStorageResult(data)
            }
            else cancelNotification()
        }
    }

    // From API 29 StorageAccessHelper opens the picker (request 41); its result comes back here.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 41 && resultCode == Activity.RESULT_OK) handleStorageResult(data)
    }

    /**
     * Shared by the picker launchers and `onActivityResult`. The `isAdded` guard keeps a late
     * result from touching a detached fragment.
     */
    private fun handleStorageResult(data: Intent?) {
        if(!isAdded) return
        if (data != null) {
            val pathUri = data.data
            if (pathUri != null) {
                val contentResolver = requireActivity().contentResolver
                // Both grants are taken before the URI is classified, so a rejected URI still
                // keeps its persistable permission.
                contentResolver.takePersistableUriPermission(pathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                contentResolver.takePersistableUriPermission(pathUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The internal-storage check comes first. An internal-storage pick stores a
                // fixed path under "select_storage_path_", and an SD-card root stores the URI
                // under "treeUri". Any other URI stores nothing and shows an error.
                if (SdCardPathResolver.isInternalStorageRoot(pathUri)) {
                    AppDispatchers.storeData.putString("select_storage_path_", "storage/emulated/0")
                    cancelNotification()
                    // re-runs the resume checks with the new storage selection
                    onResume()

                } else if (SdCardPathResolver.isSdCardRoot(pathUri)) {
                    AppDispatchers.storeData.putString("treeUri", pathUri.toString())
                    cancelNotification()
                    onResume()

                } else showErrorDialog(getString(R.string.select_internal_or_sdcard))
            }
        }
    }

    /**
     * The preference read runs on the IO dispatcher and all view work runs back on the main
     * dispatcher after an attachment check, because the fragment can detach during the read.
     */
    private fun loadConnectionType() {
        lifecycleScope.launch(AppDispatchers.ioDispatcher) {
             connectionType = AppDispatchers.storeData.getInt("connectiontype", 1)
            withContext(AppDispatchers.mainDispatcher) {
                if (!isAdded) return@withContext
                if (AppUtils.hasStoragePermission(requireActivity())) {
                    updateConnectionDetails()
                    // Types 1 and 2 derive a user id from the Wi-Fi or hotspot IP through
                    // `openIpOrShowError`; type 3 loads proxy credentials only when internet is
                    // available. Any other stored value leaves the details unchanged.
                    when (connectionType) {
                        1 -> openIpOrShowError(
                            { networkHelper!!.isOnWifi() },
                            { networkHelper!!.getWifiIpAddress() },
                            R.string.wifi_not_connected,
                            R.string.enable_wifi
                        )
                        2 -> openIpOrShowError(
                            { networkHelper!!.isWifiApEnabled() },
                            { networkHelper!!.findHotspotIpAddress() },
                            R.string.hotspot_not_enabled,
                            R.string.portable_hotspot_settings
                        )
                        3 -> loadCredentials()
                    }
                } else {
                    // Without storage access the stored grant flag is reset, so a later grant
                    // triggers the restart in `onResume` again. `showPermissionLayout` also stops
                    // the service.
                    binding.tvConnectionStatus.visibility = View.GONE
                    AppDispatchers.storeData.putBoolean("is_storage_permission_already_granted", false)
                    setIsConnected(false)
                    showPermissionLayout()
                }
            }
        }
    }

    /**
     * Registers this instance and reads the connection type and grant flag before any view exists,
     * so `onResume` can compare them on the first resume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installerStatusReceiver = PackageInstallerStatusReceiver()
        instance = this
        connectionType = AppDispatchers.storeData.getInt("connectiontype", 1)
        storagePermissionGranted = AppDispatchers.storeData.getBoolean(
            "is_storage_permission_already_granted", false
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = HomeBinding.inflate(inflater, container, false)

        return binding.root
    }

    /**
     * `networkHelper` is created here and later used with `!!`, so the connection checks must run
     * after the view is created. The spinner stays visible until `loadUserData` fills in a user
     * id.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        networkHelper = NetworkHelper(requireContext())
        setupClickListeners()


        initObservers()
        binding.pbLoading.visibility = View.VISIBLE
    }

    /**
     * `tvUseIdAndPassIn` is not given a plain click listener; only part of its text is clickable,
     * through the span set in `setupClickableHint`.
     */
    private fun setupClickListeners() {
        binding.btnGrantPermission.setOnClickListener(this)
        binding.btnAction.setOnClickListener(this)
        binding.tvWatchTutorial.setOnClickListener(this)
        binding.llSetPassword.setOnClickListener(this)
        binding.tvShowConnectionDetails.setOnClickListener(this)
        binding.tvFtpManagerLite.setOnClickListener(this)
        binding.tvAutoFtpManager.setOnClickListener(this)
        setupClickableHint(binding.tvUseIdAndPassIn)
    }

    private fun setupClickableHint(tvInnerTextHint: TextView) {
        val username = getString(R.string.txt_not_available) + "\u200E" // trailing left-to-right mark
        val spannable = SpannableString(username)
        // The span covers the ten characters before the trailing mark. For a 30-character string
        // it spans indices 19 to 29, so the resource text needs at least ten characters or `start`
        // becomes negative.
        val start = username.length - 11
        val end = username.length - 1

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // With a live session the confirm dialog runs first and opens the connect screen
                // after a disconnect. Otherwise the connect screen opens at once and this activity
                // finishes.
                if (SessionThread.CHANGE_STATUS) {
                    showConnectDialog(true)
                } else {
                    startActivity(Intent(requireContext(), ConnectToActivity::class.java))
                    requireActivity().finish()
                }
            }
        }
        spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvInnerTextHint.text = spannable
        tvInnerTextHint.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The `status` label becomes the action button's text, and `handleActionButton` later chooses
     * its action by matching that text.
     */
    private fun showMessage(message: String, status: String) {
        binding.tvWatchTutorial.visibility = View.GONE
        binding.tvUseIdAndPassIn.visibility = View.GONE
        binding.tvShowConnectionDetails.visibility = View.GONE
        binding.layoutCredentials.visibility = View.GONE
        binding.tvMessage.visibility = View.VISIBLE
        binding.tvMessage.text = message
        binding.btnAction.text = status
    }

    /**
     * Reached through `onConnectionChanged` when value 101 is posted. Any open warning dialog is
     * dismissed first, so only one is ever shown.
     */
    fun showStopDialog() {
        if(!isAdded) return
        // The request is taken; cleared so that a rebuilt view does not replay it.
        connectionTypeLiveData.value = null
        warningDialog?.let { if (it.isShowing) it.dismiss()  }
         warningDialog = ConfirmDialog(
            requireContext(),
            "",
            getString(R.string.select_storage_location),
            getString(R.string.ok),
            getString(R.string.cancel),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onNegativeClick() {
                    warningDialog?.dismiss()
                    cancelNotification()
                }

                override fun onPositiveClick() {
                    warningDialog?.dismiss()
                    openDocumentTree()
                }

            }
        )
         warningDialog?.show()
    }

    /**
     * Runs on every dismissal of the password dialog, whether by cancel or by save, so the service
     * is restarted with whatever password is stored.
     */
    private fun onPasswordDialogDismissed(dialog: DialogInterface) {
        (activity as ServiceInterface?)?.restartFtpService()
    }

    /**
     * Values other than 100, 101 and 102 are ignored, including the null that `showStopDialog`
     * writes to consume a request.
     */
    private fun onConnectionChanged(value: Int?) {
        Log.d("gddpro", "init: homefrag $value ")
        when (value) {
            101 -> showStopDialog()
            100 -> updateUi()
            102 -> updateStatus(SessionThread.CHANGE_STATUS)
        }
    }

    /**
     * A null address shows the waiting label and hides the empty-list text; a non-null one only
     * hides the waiting label.
     */
    private fun onServerIpChanged(ip: String?) {
        if (ip == null) {
            binding.tvWaiting.visibility = View.VISIBLE
            binding.tvEmptyList.visibility = View.GONE
        } else {
            binding.tvWaiting.visibility = View.GONE
        }

    }

    /**
     * The positive button reopens the folder picker so the user can choose again; the negative
     * button also cancels the notification.
     */
    private fun showErrorDialog(originalMessage: String) {
        errorDialog?.let { if (it.isShowing) it.dismiss()  }
             errorDialog = ConfirmDialog(
            requireContext(),
            "",
            originalMessage,
            requireContext().getString(R.string.select_correct_storage),
            requireContext().getString(R.string.cancel),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onNegativeClick() {
                    errorDialog?.dismiss()
                    cancelNotification()
                }

                override fun onPositiveClick() {
                    openDocumentTree()
                    errorDialog?.dismiss()
                }
            }
        )
         errorDialog?.show()
    }


    /**
     * Cancels notification id 111; the id has to match the one used when the notification was
     * posted.
     */
    private fun cancelNotification() {
        if(!isAdded) return
        val notificationManager: NotificationManager =requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(111)
    }

    /**
     * The observers use `viewLifecycleOwner`, so they stop at `onDestroyView` and LiveData
     * delivers the latest value again to a rebuilt view.
     */
    private fun initObservers() {
        getConnectionTypeLiveData().observe(viewLifecycleOwner, Observer(::onConnectionChanged))
        getServerAddressLiveData().observe(viewLifecycleOwner, Observer(::onServerIpChanged))

        setupRecyclerView()
        updateUi()
        // Created only from API 29, matching the branch in `openDocumentTree` that uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storageAccessHelper = StorageAccessHelper(this)
        }

    }

    private fun setupRecyclerView() {
        binding.recyclerView.layoutManager = LinearLayoutManager(activity)
        // With no item animator, list updates redraw in place without change animations.
        binding.recyclerView.itemAnimator = null
        adapter = FileListAdapter(requireContext(), this)
        binding.recyclerView.adapter = adapter
        homeViewModel.fileList.observe(viewLifecycleOwner) { list ->
            adapter?.updateFileLogs(list)
            if (!list.isNullOrEmpty()) {
                binding.tvEmptyList.visibility = View.GONE
                // A non-empty list during an active session marks the shared flag as connected; an
                // empty list never clears it.
                if (SessionThread.CHANGE_STATUS) {
                    isConnected = true
                }
            } else {
                binding.tvEmptyList.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Runs when there is no internet. The message sets the button to wireless settings, and that
     * action clears `ProxyConnector.pre` again.
     */
    private fun clearUsername() {
        if (!isAdded) return
        binding.tvUserId.text = requireActivity().getString(R.string.not_available)
        AppDispatchers.storeData.putString("username", null)
        ProxyConnector.pre = ""
        showMessage(requireActivity().getString(R.string.username_deleted), requireActivity().getString(R.string.wireless_and_network_settings))
    }

    private fun updateStatus(isConnected: Boolean) {
        if (!isAdded) return

        // Tablets separate the status parts with a space and phones with a line break; the
        // separator is passed into the status strings.
        val clientInfo = if (DeviceInfo.isTablet(requireContext())) " " else "\n"
        val clientNameAndVersion = getServerAddressLiveData().value

        showStatus(
            buildStatusTitle(isConnected),
            buildStatusText(isConnected, clientInfo, clientNameAndVersion),
            getStatusIcon(isConnected)
        )
    }

    /**
     * Four outcomes: connected or disconnected, each with or without a non-blank client name. For
     * example, a connected session with a known client formats `successfully_connected` with the
     * separator, the app name and that name.
     */
    private fun buildStatusText(
        isConnected: Boolean,
        clientInfo: String,
        clientNameAndVersion: String?
    ): String {
        return if (isConnected) {
            if (!clientNameAndVersion.isNullOrBlank()) {
                getString(R.string.successfully_connected, clientInfo, appName, clientNameAndVersion)
            } else {
                getString(R.string.connected_with_other_desktop_client)
            }
        } else {
            if (!clientNameAndVersion.isNullOrBlank()) {
                getString(R.string.successfully_disconnected, clientInfo, appName, clientNameAndVersion)
            } else {
                getString(R.string.disconnected_from_other_desktop_client)
            }
        }
    }

    /**
     * On the connected branch it also sets the shared flag as a side effect, so `updateUi` can
     * reveal the status views.
     */
    private fun buildStatusTitle(isConnected: Boolean): String {
        return if (isConnected) {
            HomeFragment.isConnected = true
            getString(R.string.server_is_connected)
        } else {
            getString(R.string.server_is_disconnected)
        }
    }

    /**
     * Unknown or null app names use the same icons as the "Auto" branch.
     */
    private fun getStatusIcon(isConnected: Boolean): Int {
        return when (appName) {
            "FTP Manager Lite" -> if (isConnected) R.drawable.ic_ftp_lite_connect else R.drawable.ic_ftp_lite_disconnect
            "Auto FTP Manager" -> if (isConnected) R.drawable.ic_auto_ftp_connect else R.drawable.ic_auto_ftp_disconnect
            "FTP Manager Pro" -> if (isConnected) R.drawable.ic_ftp_pro_connect else R.drawable.ic_ftp_pro_disconnect
            else -> if (isConnected) R.drawable.ic_auto_ftp_connect else R.drawable.ic_auto_ftp_disconnect
        }
    }


    /**
     * The first argument is the title and the second the detail text, despite the parameter names.
     * The app name falls back to the default when null.
     */
    private fun showStatus(connectionStatusText: String, clientNameAndVersion: String, drawable: Int) {
        binding.tvConnectionStatus.text = connectionStatusText
        binding.tvClientInfo.text = clientNameAndVersion
        binding.tvTransferWith.text = getString(R.string.file_transfer_across_desktop_and_mobile_with, appName ?: "FTP Manager Lite")
        binding.ivStatus.setImageDrawable(ContextCompat.getDrawable(requireContext(), drawable))
        binding.layoutInfo.visibility   = View.GONE
    }

    /**
     * Shows the password and the credential layout. The spinner stays visible while no proxy
     * prefix is known.
     */
    private fun updateServerInfo(password: String?) {
        if (!isAdded) return

        binding.tvMessage.visibility = View.GONE
        binding.tvPassword.text = password  // Password display

        if (ProxyConnector.pre.isNullOrEmpty()) {
            binding.pbLoading.visibility = View.VISIBLE
        }

        binding.layoutCredentials.visibility = View.VISIBLE

        // Observes the username channel so that a posted name goes through `onUsernameChanged`
        // into `loadUserData`.
        getUsernameLiveData().observe(viewLifecycleOwner, Observer(::onUsernameChanged))
        // The user data reloads only when the stored name differs from the label shown, which
        // avoids redundant preference writes.
        val currentUserName = AppDispatchers.storeData.getString("username", null)
        currentUserName?.let { userId ->
            if (binding.tvUserId.text != userId) {
                ProxyConnector.pre = userId
                loadUserData(userId)
            }
        }
    }

    /**
     * Storage work runs on the IO dispatcher and view updates on the main dispatcher after an
     * attachment check. The button is relabelled to share credentials, which `handleActionButton`
     * maps to `shareCredentials`.
     */
    private fun loadUserData(userName: String) {
        lifecycleScope.launch(AppDispatchers.ioDispatcher) {
            // `Locale.ROOT` keeps the upper-casing the same on every device locale.
            val newLabel = userName.uppercase(Locale.ROOT)
            val password = AppDispatchers.storeData.getString("password", null)
            // The same label is written under both "username" and "uname"; `shareCredentials` and
            // `updateServerInfo` read "username".
            AppDispatchers.storeData.putString("username", newLabel)
            AppDispatchers.storeData.putString("uname", newLabel)
            withContext(AppDispatchers.mainDispatcher) {
                if (!isAdded) return@withContext
                binding.tvUserId.text = newLabel
                binding.tvPassword.text = password
                binding.btnAction.visibility = View.VISIBLE
                binding.tvMessage.visibility = View.GONE
                binding.btnAction.text = getString(R.string.share_credentials)
                binding.layoutCredentials.visibility = View.VISIBLE
                binding.tvWatchTutorial.visibility = View.VISIBLE
                binding.tvUseIdAndPassIn.visibility = View.VISIBLE
                // The spinner hides only once a non-empty id is displayed.
                if (binding.tvUserId.text.isNotEmpty()) {
                    binding.pbLoading.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The posted name is upper-cased and placed into the `user_id` format before loading; a null
     * value throws at `!!`.
     */
    private fun onUsernameChanged(username: String?) {
        loadUserData(String.format(resources.getString(R.string.user_id), username!!.uppercase(Locale.ROOT)))
    }

    /**
     * The internet check runs off the main thread. With internet the credentials show, and an
     * unreachable proxy replaces them with a message whose button recreates the activity. Without
     * internet the username is cleared.
     */
    private fun loadCredentials() {
        lifecycleScope.launch(AppDispatchers.ioDispatcher) {
            val isInternetAvailable = networkHelper!!.isConnectedToInternet()
            val password = AppDispatchers.storeData.getString("password", null)
            withContext(AppDispatchers.mainDispatcher) {
                if (isInternetAvailable) {
                    updateServerInfo(password)
                    val proxyConnector = Globals.getProxyConnector()
                    if (proxyConnector?.proxyState == ProxyConnector.State.UNREACHABLE) {
                        showMessage(getString(R.string.proxy_unreachable), getString(R.string.retrying))
                    }
                } else {
                    clearUsername()
                }
            }
        }
    }

    /**
     * Does nothing when no username is stored. The password comes from the displayed text, not
     * from preferences.
     */
    private fun shareCredentials() {
        val userName = AppDispatchers.storeData.getString("username", null) ?: return
        val userIdLabel = getString(R.string.share_user_id_label)
        val passwordLabel = getString(R.string.share_password_label)
        val text = userIdLabel + userName + "\n" + passwordLabel + binding.tvPassword.text
        ShareHelper.share(requireContext(), text, appName)
    }

    /**
     * Dismissing the dialogs here keeps them from outliving the view. The receiver is unregistered
     * again in case `onPause` did not run first.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        errorDialog?.dismiss()
        errorDialog = null
        warningDialog?.dismiss()
        warningDialog = null
        connectDialog?.dismiss()
        connectDialog = null
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(installerStatusReceiver)
        getConnectionTypeLiveData().removeObservers(viewLifecycleOwner)
        getConnectionTypeLiveData().removeObservers(viewLifecycleOwner)
        instance = null
    }

    /**
     * Paired with the registration in `onResume`, so the receiver is active only while the
     * fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(installerStatusReceiver)
    }



    /**
     * During an active session the details card starts collapsed behind the show/hide toggle;
     * otherwise it is expanded and the toggle is hidden.
     */
    private fun updateConnectionDetails() {

        if(!isAdded) return
        binding.layoutPermission.visibility = View.GONE
        binding.cvConnectionDetails.visibility = if (SessionThread.CHANGE_STATUS) View.GONE else View.VISIBLE
        binding.tvShowConnectionDetails.visibility = if (SessionThread.CHANGE_STATUS) View.VISIBLE else View.GONE

        if (binding.cvConnectionDetails.visibility == View.VISIBLE) {
            binding.tvShowConnectionDetails.text = getText(R.string.hide_connection_details)
        } else {
            binding.tvShowConnectionDetails.text = getText(R.string.show_connection_details)
            binding.layoutInfo.visibility = View.GONE
        }
    }

    /**
     * Hides all connection views and chooses the message by API level, because from API 30
     * all-files access is requested instead of the runtime permission. It also stops the service.
     */
    private fun showPermissionLayout() {
        binding.layoutInfo.visibility = View.GONE
        binding.cvConnectionDetails.visibility = View.GONE
        binding.tvShowConnectionDetails.visibility = View.GONE
        binding.layoutServerStatus.visibility = View.GONE
        binding.layoutPermission.visibility = View.VISIBLE
        binding.tvMessage.visibility = View.GONE
        binding.tvPermissionMessage.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getString(R.string.allow_all_files_access_message)
        } else {
            getString(R.string.allow_storage_permission_message)
        }
        (activity as ServiceInterface?)?.stopFtpService()
    }


    /**
     * Upload and upload-failed share one resource, as do download and download-failed; the tint
     * alone tells them apart. The fixed 60-pixel bounds let the drawable be drawn without any
     * further sizing.
     */
    override fun getUploadFailedIcon(): Drawable? {
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_topup)
        drawable?.let {
            it.setBounds(0, 0, 60, 60)
            it.setTint(Color.parseColor("#E46255"))
        }

        return drawable
    }

    override fun getDownloadFailedIcon(): Drawable? {
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_wifi)
        drawable?.let {
            it.setBounds(0, 0, 60, 60)
            it.setTint(Color.parseColor("#E46255"))
        }

        return drawable
    }

    override fun getUploadIcon(): Drawable? {
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_topup)
        drawable?.let {
            it.setBounds(0, 0, 60, 60)
            it.setTint(Color.parseColor("#2196F3"))
        }

        return drawable
    }

    override fun getDownloadIcon(): Drawable? {
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_wifi)
        drawable?.let {
            it.setBounds(0, 0, 60, 60)
            it.setTint(Color.parseColor("#4CAF50"))
        }

        return drawable
    }

    /**
     * Each status getter returns a label and a colour as a pair, for the caller to apply together.
     */
    override fun getInterruptedStatus(): Pair<String, Int> {
        val string = getString(R.string.connected)
        val color = Color.parseColor("#FF4500") // OrangeRed
        return Pair(string, color)
    }

    /**
     * Returns without effect when called before `onCreateView` has set the binding. Hiding the
     * controls also disables their clicks and focus.
     */
    override fun setControlsEnabled(isEnable: Boolean) {
        if (!::binding.isInitialized) return
        val controls = binding.layoutControls
        controls.visibility = if (isEnable) View.VISIBLE else View.GONE
        controls.isEnabled = isEnable
        controls.isClickable = isEnable
        controls.isFocusable = isEnable
    }

    override fun getCompletedStatus(): Pair<String, Int> {
        val string = getString(R.string.connection_is_running)
        val color = Color.parseColor("#228B22") // ForestGreen
        return Pair(string, color)
    }

    override fun getPrimaryColor(): Int {
        return ContextCompat.getColor(requireContext(), R.color.colorPrimary)
    }

    /**
     * Opens the per-app screen that controls installing from unknown sources, for this package.
     */
    override fun openUnknownSourcesSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        val packageURI = String.format("package:%s", requireContext().packageName)
        startActivity(
            intent.setData(Uri.parse(packageURI))
        )
    }

    /**
     * `handleStorageResult` calls this method directly, so it can run outside a real lifecycle
     * resume.
     */
    override fun onResume() {
        super.onResume()
        // For connection type 3 the service restarts once storage permission is present while the
        // flag read in onCreate was still false. The flag and the pref are then set, so neither a
        // later resume nor a newly created fragment restarts it again.
        if (connectionType == 3) {
            if (AppUtils.hasStoragePermission(requireActivity()) && !storagePermissionGranted) {
                AppDispatchers.storeData.putBoolean("is_storage_permission_already_granted", true)
                storagePermissionGranted = true
                (requireActivity() as ServiceInterface).restartFtpService()
            }
        }

        // handleStorageResult also runs onResume, so a registration made before is dropped first.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(installerStatusReceiver)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(installerStatusReceiver, IntentFilter("action_show_snackbar"))
        OrientationHelper.applyOrientation(requireActivity())
        if(PlanCatalog.getPlanCount() > 0) MainServerActivity().updatePlans()
    }

    override fun getFailedStatus(): Pair<String, Int> {
        val string = getString(R.string.txt_stoping_again)
        val color = Color.parseColor("#FF0000") // Red
        return Pair(string, color)
    }

    override fun getInProgressStatus(): Pair<String, Int> {
        val string = getString(R.string.waiting)
        val color = Color.parseColor("#0000FF") // Blue
        return Pair(string, color)
    }

    /**
     * Dispatches every click by view id; ids that are not listed are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnGrantPermission -> requestAllFilesAccess()
            R.id.btnAction -> handleActionButton()
            R.id.llSetPassword -> toggleServer()
            R.id.tvAutoFtpManager -> {
                val url = getString(R.string.url_autoftp)

                openWebPage(url,"Auto FTP Manager")
            }
            R.id.tvFtpManagerLite -> {
                val url = getString(R.string.url_ftp_lite)
                openWebPage(url,"FTP Manager Lite")
            }
            R.id.tvShowConnectionDetails -> setupConnectionDetails()
            R.id.tvWatchTutorial -> openTutorial()
        }
    }

    /**
     * From API 30 the app-specific all-files settings screen opens. Below that, an existing grant
     * starts the server straight away and a missing one requests the permission.
     */
    private fun requestAllFilesAccess(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                val uri = Uri.fromParts("package", requireContext().packageName, null)
                intent.data = uri
                allFilesLauncher.launch(intent)
            } catch (e: Exception) {
                // If the app-specific screen cannot be launched, the general all-files-access list
                // opens instead.
                allFilesLauncher.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else if (isWriteStorageGranted) {
            startServer()
        } else {
            requestWritePermission()
        }

    }

    /**
     * Flips the details card and keeps the toggle text in step with its visibility.
     */
    private fun setupConnectionDetails() {
        if (!isAdded) return
        if (binding.cvConnectionDetails.visibility == View.VISIBLE) {
            binding.cvConnectionDetails.visibility = View.GONE
            binding.tvShowConnectionDetails.text = getText(R.string.show_connection_details)
        } else {
            binding.cvConnectionDetails.visibility = View.VISIBLE
            binding.tvShowConnectionDetails.text = getText(R.string.hide_connection_details)
        }
    }


    private fun openTutorial() {
        val intent = Intent(activity, TutorialActivity::class.java).putExtra("VIDEO_ID", getString(R.string.intro_video_id_home))
        startActivity(intent)
    }

    /**
     * The cast is nullable, so nothing happens while detached; the host activity must implement
     * `ServiceInterface`.
     */
    private fun startServer() {
       (activity as ServiceInterface?)?.startFtpService()
    }

    private fun openWebPage(url:String, title:String) {
        val intent = Intent(
            requireActivity(),
            ActivityWebView::class.java
        )
        intent.putExtra("links", url)
        intent.putExtra("title", title)
        startActivity(intent)
    }


    /**
     * From API 29 the Wi-Fi settings panel opens, and below that the full Wi-Fi settings screen. A
     * failed launch is swallowed, so the button then does nothing.
     */
    private fun openWifiSettings() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivity(Intent(Settings.Panel.ACTION_WIFI))
            } else {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
        } catch (ex: Exception) {
        }
    }

    private fun openWirelessSettings() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
            } else {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Opens the system tether screen by its explicit component. If that launch throws, the general
     * settings screen opens instead.
     */
    private fun openTetherSettings() {
        try {
            val intent = Intent()
            intent.setClassName(
                "com.android.settings",
                "com.android.settings.TetherSettings"
            )
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * Clicks within 2000 ms of the last accepted click are rejected without moving the window. For
     * example, with one accepted at 10000 ms, a click at 11500 is ignored and one at 12100 is
     * accepted.
     */
    private fun isRapidClick(): Boolean {
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastClickTime < 2000) {
            return true
        }
        lastClickTime = currentTime
        return false
    }

    /**
     * The button's current label is its state: each label is matched against a string resource.
     * Changing one of those strings changes which action runs, and an unmatched label does
     * nothing.
     */
    private fun handleActionButton() {
        if (isRapidClick()) return
        val buttonText = binding.btnAction.text
        when(buttonText){
            resources.getString(R.string.share_credentials) -> shareCredentials()
            resources.getString(R.string.enable_wifi) -> openWifiSettings()
            resources.getString(R.string.portable_hotspot_settings) -> openTetherSettings()
            resources.getString(R.string.wireless_and_network_settings) -> {
                ProxyConnector.pre = ""
                openWirelessSettings()
            }
            resources.getString(R.string.retrying) -> requireActivity().recreate()
        }
    }

    /**
     * The IP is read before the enabled check, but it is used only when the network is enabled and
     * the IP is not null. It is turned into a number and then into an encoded, lower-cased id,
     * which `loadUserData` upper-cases.
     */
    private fun openIpOrShowError(isEnabled: () -> Boolean, ipAddress: () -> String?, errorMsgResId: Int, buttonTextResId: Int) {
        val ip = ipAddress()
        if (isEnabled()) {
            if (ip != null) {
                val ipNumber = NumberCodec.ipToLong(ip)
                loadUserData(NumberCodec.encodeBase14(ipNumber.toString()).lowercase())
            } else {
                showMessage(getString(errorMsgResId), getString(buttonTextResId))
            }
        } else {
            showMessage(getString(errorMsgResId), getString(buttonTextResId))
        }
    }



    /**
     * Pre-fills the stored password, with an empty default. The dismiss listener restarts the
     * service whether the user saves or cancels.
     */
    private fun showPasswordDialog(){
        val builder = AlertDialog.Builder(requireContext())
        val view = View.inflate(requireContext(), R.layout.dialog_change_password, null)

        builder.setView(view)
        val etPassword = view.findViewById<EditText>(R.id.et_ftp_password)
        val btnCancel =   view.findViewById<MaterialButton>(R.id.btn_cancel_dialog)
        val btnSave =   view.findViewById<MaterialButton>(R.id.btn_save_new_pass)
        val layoutError =   view.findViewById<LinearLayout>(R.id.layoutError)

        etPassword.setText(AppDispatchers.storeData.getString("password",""))
        val dialogChangePass = builder.create()
        dialogChangePass.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePass.show()

        // The error layout hides once the text is longer than one character.
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
                if (etPassword.text.toString().length > 1) {
                    layoutError.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // cancel button Click Listener
        btnCancel.setOnClickListener { dialogChangePass.dismiss() }
        // The input is trimmed before validation, so leading and trailing spaces never count
        // toward the length or the space check.
        btnSave.setOnClickListener { validatePassword(view, etPassword.text.toString().trim(), dialogChangePass) }

        // Handle dialog dismissal
        dialogChangePass.setOnDismissListener { dialog ->
            onPasswordDialogDismissed(dialog)
        }
    }


    /**
     * Checks run in order: empty, then length, then spaces. For example, "abc" shows the
     * minimum-length error and "ab cd" shows the space error; any other string of four or more
     * characters is saved.
     */
    private fun validatePassword(view: View, password: String, dialogChangePass: AlertDialog) {
        if (password.isEmpty()) {
            showPasswordErrors(view, emptyError = true, isMinChar = false, isSpace = false)
        } else if (password.length > 3) {
            if (password.contains(" ")) {
                showPasswordErrors(view, emptyError = false, isMinChar = false, isSpace = true)
            } else {
                lifecycleScope.launch(AppDispatchers.ioDispatcher) {
                    AppDispatchers.storeData.putString("password", password)
                }
                updateUi()
                dialogChangePass.dismiss()
            }
        } else {
            showPasswordErrors(view, emptyError = false, isMinChar = true, isSpace = false)
        }
    }


    /**
     * The callers set exactly one flag, so exactly one error line shows under the visible error
     * layout.
     */
    private fun showPasswordErrors(view: View, emptyError: Boolean, isMinChar: Boolean, isSpace: Boolean) {
        val layoutError =   view.findViewById<LinearLayout>(R.id.layoutError)
        val tvEmptyError = view.findViewById<TextView>(R.id.tvEmptyError)
        val tvSpaceError = view.findViewById<TextView>(R.id.tvSpaceError)
        val tvRestrictedError = view.findViewById<TextView>(R.id.tvRestrictedError)

        layoutError.visibility = View.VISIBLE
        tvEmptyError.visibility = if (emptyError) View.VISIBLE else View.GONE
        tvSpaceError.visibility = if (isSpace) View.VISIBLE else View.GONE
        tvRestrictedError.visibility = if (isMinChar) View.VISIBLE else View.GONE
    }

    /**
     * `openConnectRemote` is true from the clickable hint and false from the password toggle. It
     * decides what follows a confirmed disconnect.
     */
    private fun showConnectDialog(openConnectRemote: Boolean) {
        val context = requireActivity()
        val title = resources.getString(R.string.server_is_already_running)
        val content = resources.getString(R.string.you_can_create_a_new_password_and_start_server_again, appName)
        val leftBtnText = resources.getString(R.string.disconnect)
        val rightBtnText = resources.getString(R.string.no)
         connectDialog = ConfirmDialog(
            context,
            title, content, leftBtnText, rightBtnText, object : ConfirmDialog.ConfirmDialogListener {
                override fun onNegativeClick() {
                    connectDialog?.dismiss()
                }

                // The service stops and the list clears on the IO dispatcher. Meanwhile the
                // session flag is reset and 100 is posted, which runs `updateUi` through
                // `onConnectionChanged`.
                override fun onPositiveClick() {
                    connectDialog?.dismiss()
                    lifecycleScope.launch(AppDispatchers.ioDispatcher) {
                        (activity as ServiceInterface?)!!.stopFtpService()
                        homeViewModel.clearFileList()
                    }
                    SessionThread.CHANGE_STATUS = false
                    getConnectionTypeLiveData().postValue(100)

                    // After a disconnect the user either goes to the connect screen or sets a new
                    // password, and the service restarts when the password dialog is dismissed.
                    if(openConnectRemote){
                        startActivity(Intent(requireContext(), ConnectToActivity::class.java))
                    }else {
                        showPasswordDialog()
                    }
                }

            }
        )
         connectDialog?.show()

    }

    /**
     * A live session needs confirmation before it is torn down. Otherwise the service stops at
     * once and restarts when the password dialog closes.
     */
    private fun toggleServer() {
        if (SessionThread.CHANGE_STATUS) {
            showConnectDialog(false)
        } else {
            (activity as ServiceInterface?)?.stopFtpService()
            showPasswordDialog()
        }
    }


    /**
     * Public refresh entry, also reached by posting 100. It returns at once when the fragment is
     * detached.
     */
    fun updateUi() {
        if (!isAdded) return
        updateStatus(SessionThread.CHANGE_STATUS)

       // Runs asynchronously, so the visibility check below uses the shared flag as it was before
       // the connection details finish loading.
       loadConnectionType()

        // The status views are shown only after the shared flag has been set, for example by
        // `buildStatusTitle` on the connected branch.
        if (isConnected) {

            binding.layoutServerStatus.visibility = View.VISIBLE
            binding.tvConnectionStatus.visibility = View.VISIBLE
        }
        else binding.tvConnectionStatus.visibility = View.GONE
    }


}
