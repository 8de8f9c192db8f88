/*
 * Runs the firmware tool's one screen for a USB watch. onCreate wires UsbHelper, Dfu, CdcCmd,
 * HidCmd and FirmwareApi, and UsbHelper's callbacks then publish the watch's mode into readyMode,
 * which the reconnect waits watch. The main button follows the action field: a tap checks for an
 * update, confirms one, asks for USB permission again, clears the result or reruns the last failed
 * task through retry. An update is one coroutine on scope that gets the firmware, keeps a recovery
 * copy, switches the watch to DFU, waits for DFU mode, programs it, leaves DFU, waits for normal
 * mode and reads the new version. The public suspend helpers move HID, file and network work to
 * Dispatchers.IO, and each HID command holds hidCommandLock.
 */
package com.garnefen.dfu

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garnefen.dfu.databinding.ActivityMainBinding
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's one screen: the watch's device card, the firmware check and update, DFU recovery,
 * a local firmware file, the advanced tools and the log.
 */
class MainActivity : AppCompatActivity(), UsbHelper.Listener, Dfu.Listener {

    /**
     * What a tap on btnAction does. setAction keeps the button label in step with it, and
     * onActionClicked dispatches on it.
     */
    private enum class Action { CHECK, UPDATE, AUTHORIZE, DONE, RETRY }

    /** Taken around every HID command so that no two overlap. */
    val hidCommandLock = Any()
    /**
     * Set once in onCreate. The setter is private, but the flows in this package read hidCmd, dfu
     * and firmwareApi, and reading one before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var hidCmd: HidCmd
        private set
    lateinit var dfu: Dfu
        private set
    lateinit var firmwareApi: FirmwareApi
        private set

    /**
     * Null means unknown, and updateDeviceCard then shows the version_unknown text. Volatile makes
     * a write from one thread visible to readers on any other thread.
     */
    @Volatile
    var currentDeviceVersion: String? = null

    private lateinit var binding: ActivityMainBinding
    private lateinit var usbHelper: UsbHelper
    private lateinit var cdcCmd: CdcCmd
    /**
     * Runs on the main thread by default. onDestroy cancels it, which also stops any update or
     * recovery in progress.
     */
    private val scope = MainScope()

    /** The mode of the watch that UsbHelper reports ready, null while none is. */
    private val readyMode = MutableStateFlow<UsbHelper.Mode?>(null)

    private var action = Action.CHECK
    /**
     * Starts as a no-op. failCheck sets it to rerun checkUpdate, and a failed startUpdate sets it
     * to rerun startUpdate. The RETRY action calls it.
     */
    private var retry: () -> Unit = {}
    /**
     * True while startUpdate or recover runs. During that time onUsbReady neither offers recovery
     * nor reads the version, because the flow itself handles the watch's reconnects.
     */
    private var updateRunning = false
    /**
     * Set by the Enter DFU tool so that the DFU-ready event which follows is not taken for a watch
     * stuck in DFU. onUsbReady clears it on every DFU-ready event.
     */
    private var dfuRequested = false
    /**
     * Counts taps on btnAdvanced and is never reset, so the panel unlocks once per activity
     * instance.
     */
    private var advancedTaps = 0
    /**
     * The server's newer firmware, null when the watch is up to date or after a local file is
     * picked. startUpdate prefers localFile when both are set.
     */
    private var latestInfo: FirmwareInfo? = null
    private var localFile: DfuFile? = null

    /** The version of the firmware being installed, kept with its recovery copy. */
    private var installVersion: String? = null

    /**
     * Both listeners are assigned before register(), so the first USB callbacks already reach this
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        usbHelper = UsbHelper(this, NORMAL_IDS)
        usbHelper.listener = this
        dfu = Dfu(usbHelper, DFU_VID, DFU_PID)
        dfu.listener = this
        cdcCmd = CdcCmd(usbHelper)
        hidCmd = HidCmd(usbHelper)
        firmwareApi = FirmwareApi(BuildConfig.FIRMWARE_API_HOST)

        binding.btnAction.setOnClickListener { onActionClicked() }
        binding.btnSelectFile.setOnClickListener { selectFile() }
        binding.btnAdvanced.setOnClickListener { onAdvancedTapped() }
        // The flag is set before the task starts, so the DFU-ready event it causes cannot race
        // ahead of it.
        binding.btnEnterDfu.setOnClickListener {
            dfuRequested = true
            runTask { enterDfuModeAndLog() }
        }
        binding.btnLeaveDfu.setOnClickListener { runTask { leaveDfuModeAndLog(this) } }
        binding.btnGetInfo.setOnClickListener { runTask { refreshDeviceInfo() } }
        binding.btnProgram.setOnClickListener { runTask { programFirmwareButton() } }
        binding.btnVerify.setOnClickListener { runTask { verifyWrittenFirmware(this) } }
        binding.btnCopyLog.setOnClickListener { copyLog() }
        binding.btnClearLog.setOnClickListener { binding.tvLog.text = "" }

        // Starts with the disconnected card until UsbHelper reports a ready device.
        updateDeviceCard(false, UsbHelper.Mode.UNKNOWN)
        usbHelper.register()
        // A launch caused by plugging in the watch hands the attach intent to UsbHelper. Any other
        // launch asks for permission on the target device directly.
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            usbHelper.handleAttachIntent(intent)
        } else {
            usbHelper.requestPermissionForTarget()
        }
    }

    /**
     * Attach intents delivered to the running activity take the same route as the one in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) usbHelper.handleAttachIntent(intent)
    }

    override fun onDestroy() {
        // The coroutines are cancelled before UsbHelper gives up its USB resources, so no running
        // flow keeps using them.
        scope.cancel()
        usbHelper.unregister()
        usbHelper.release()
        super.onDestroy()
    }

    // ── Called by the flows in this package ──

    fun appendLog(text: String) = runOnUiThread {
        // Wrapped in runOnUiThread, so Dfu callbacks and IO blocks can log directly. A new
        // SimpleDateFormat is made on each call.
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        binding.tvLog.append("[$time] $text\n")
        // Posted so the scroll runs after the appended line has been laid out. Without the post it
        // would stop one line short.
        binding.scrollLog.post { binding.scrollLog.fullScroll(View.FOCUS_DOWN) }
    }

    fun currentMode(): UsbHelper.Mode = readyMode.value ?: UsbHelper.Mode.UNKNOWN

    fun updateDeviceCard(connected: Boolean, mode: UsbHelper.Mode) {
        // Disconnected wins whatever the mode is. DFU gets the warning colour, and NORMAL or
        // UNKNOWN while connected shows as connected.
        val (status, color) = when {
            !connected -> R.string.device_not_connected to R.color.status_disconnected
            mode == UsbHelper.Mode.DFU -> R.string.device_dfu_mode to R.color.warning_text
            else -> R.string.device_connected to R.color.status_connected
        }
        val version = currentDeviceVersion ?: getString(R.string.version_unknown)
        showDeviceStatus(status, color)
        binding.tvDeviceDetails.text = if (connected) {
            usbHelper.describeDevice() + "\n" + getString(R.string.device_fw_label, version)
        } else ""
        binding.lottieUsb.visibility = if (connected) View.GONE else View.VISIBLE
        binding.tvCurrentVersion.text = version
    }

    /**
     * Tries up to VERSION_READ_ATTEMPTS (3) times. Each failed attempt is followed by a 500 ms
     * delay, the last one included, so three failures add 1500 ms of waiting before the last
     * IOException is rethrown. Exceptions other than IOException escape on the first attempt.
     */
    suspend fun readFirmwareVersionWithRetry(): String = withContext(Dispatchers.IO) {
        var failure: IOException? = null
        repeat(VERSION_READ_ATTEMPTS) {
            try {
                // return@withContext leaves the whole block on the first success, not just this
                // repeat iteration. The lock is held for this one command only.
                return@withContext synchronized(hidCommandLock) { hidCmd.firmwareVersion }
            } catch (e: IOException) {
                failure = e
                delay(VERSION_RETRY_DELAY_MS)
            }
        }
        // Cannot be null here: every iteration either returns or stores its IOException, and the
        // attempt count is above zero.
        throw failure!!
    }

    /**
     * Reads the whole document into memory. The display name comes from OpenableColumns, then
     * falls back to the last path segment, then to the full URI string. Anything verifyAndParse
     * throws reaches the caller.
     */
    suspend fun readDfuFile(uri: Uri): DfuFile = withContext(Dispatchers.IO) {
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("cannot read $uri")
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        DfuFile(uri.toString(), name ?: uri.lastPathSegment ?: uri.toString(), bytes).apply { verifyAndParse() }
    }

    /**
     * Overwrites the single recovery copy in filesDir and stores installVersion beside it. A null
     * installVersion makes putString drop the key, so the saved version then reads as unknown. The
     * returned DfuFile holds the bytes read back from the copy.
     */
    suspend fun persistFirmwareForRecovery(file: DfuFile): DfuFile = withContext(Dispatchers.IO) {
        val copy = File(filesDir, RECOVERY_FILE)
        copy.writeBytes(file.bytes)
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_RECOVERY_VERSION, installVersion).apply()
        DfuFile(copy.path, file.displayName, copy.readBytes())
    }

    suspend fun waitForDfuReconnect() = waitForMode(UsbHelper.Mode.DFU, R.string.error_enter_dfu_timeout)

    suspend fun waitForNormalReconnect() = waitForMode(UsbHelper.Mode.NORMAL, R.string.update_failed_replug)

    /**
     * readyMode is a StateFlow, so first() returns at once when the watch is already in that mode.
     * Otherwise it suspends until onUsbReady publishes the mode, and after RECONNECT_TIMEOUT_MS
     * (20 s) it throws an IOException carrying the given string.
     */
    private suspend fun waitForMode(mode: UsbHelper.Mode, timeoutMessage: Int) {
        withTimeoutOrNull(RECONNECT_TIMEOUT_MS) { readyMode.first { it == mode } }
            ?: throw IOException(getString(timeoutMessage))
    }

    /** Firmware version, bootloader version and product type; null when the version can't be read. */
    suspend fun resolveDeviceInfo(): Triple<String, String, String>? {
        // A failed version read is logged and yields null. A failed bootloader read below throws
        // instead.
        val version = try {
            readFirmwareVersionWithRetry()
        } catch (e: IOException) {
            appendLog(getString(R.string.log_version_read_failed, e.message))
            return null
        }
        return withContext(Dispatchers.IO) {
            // The version read and the bootloader read each take the lock on their own, so another
            // HID command can run between them. A null product type from CdcCmd becomes "", which
            // checkUpdate logs as a failed model read.
            val bootloader = synchronized(hidCommandLock) { hidCmd.bootloaderVersion }
            Triple(version, bootloader, cdcCmd.readProductType() ?: "")
        }
    }

    /** Downloads info's file into the cache; null when its MD5 is not info.itemMD5Sign. */
    suspend fun downloadToCache(info: FirmwareInfo): File? = withContext(Dispatchers.IO) {
        // A fixed name in cacheDir, so each download overwrites the previous one.
        val dest = File(cacheDir, DOWNLOAD_FILE)
        val md5 = firmwareApi.downloadFirmware(
            firmwareApi.normalizeDownloadUrl(info.itemPath), dest,
            object : FirmwareApi.DownloadListener {
                override fun onProgress(downloaded: Long, total: Long) {
                    // Long arithmetic. For example, 512 of 2048 bytes gives 25. A total of 0 or
                    // less, meaning an unknown length, shows no percent.
                    if (total > 0) showPercent((downloaded * 100 / total).toInt())
                }
            })
        // The MD5 comparison ignores case. On a mismatch the downloaded file is deleted and null
        // is returned, which callers turn into the md5-mismatch error.
        if (md5.equals(info.itemMD5Sign, ignoreCase = true)) dest else null.also { dest.delete() }
    }

    // ── UsbHelper.Listener / Dfu.Listener ──

    override fun onUsbReady(device: UsbDevice, mode: UsbHelper.Mode) {
        // Published first, so a waitForMode suspended in an update or recovery resumes on this
        // event.
        readyMode.value = mode
        appendLog(getString(R.string.log_usb_ready, mode.name))
        updateDeviceCard(true, mode)
        if (mode == UsbHelper.Mode.DFU) {
            appendLog(getString(R.string.log_dfu_ready))
            // A DFU watch that appears with no update running and no requested switch is taken as
            // stuck in DFU and offered recovery.
            if (!updateRunning && !dfuRequested) {
                appendLog(getString(R.string.log_dfu_recovery_detected))
                showRecoveryDialog()
            }
            dfuRequested = false
        } else if (!updateRunning) {
            // A ready device means permission was granted, so the authorize state falls back to
            // CHECK. This happens only on the normal-mode branch.
            if (action == Action.AUTHORIZE) setAction(Action.CHECK)
            // The version is read in its own coroutine so this callback returns at once. A failure
            // only logs.
            scope.launch {
                try {
                    currentDeviceVersion = readDeviceVersion()
                    appendLog(getString(R.string.log_firmware_version, currentDeviceVersion))
                    updateDeviceCard(true, currentMode())
                } catch (e: IOException) {
                    appendLog(getString(R.string.log_version_read_failed, e.message))
                }
            }
        }
    }

    override fun onUsbDetached(device: UsbDevice) {
        // Clearing the mode makes currentMode() return UNKNOWN, and any waitForMode keeps waiting
        // for the next ready event.
        readyMode.value = null
        currentDeviceVersion = null
        appendLog(getString(R.string.log_device_disconnected))
        updateDeviceCard(false, UsbHelper.Mode.UNKNOWN)
    }

    /**
     * AUTHORIZE makes the main button ask again, and the dialog's positive button offers the same
     * request.
     */
    override fun onUsbPermissionDenied(device: UsbDevice?) {
        showDeviceStatus(R.string.device_permission_needed, R.color.status_error)
        toast(getString(R.string.toast_usb_denied))
        appendLog(getString(R.string.log_usb_denied))
        setAction(Action.AUTHORIZE)
        AlertDialog.Builder(this)
            .setTitle(R.string.usb_permission_needed_title)
            .setMessage(R.string.usb_permission_needed_message)
            .setPositiveButton(R.string.btn_authorize) { _, _ -> usbHelper.requestPermissionForTarget() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    override fun onDfuProgress(current: Int, total: Int) {
        // Integer percent. For example, 3 of 8 gives 37.
        if (total > 0) showPercent(current * 100 / total)
    }

    override fun onDfuLog(msg: String) = appendLog(msg)

    // ── Check and update ──

    private fun onActionClicked() {
        when (action) {
            Action.CHECK -> checkUpdate()
            Action.UPDATE -> confirmUpdate()
            Action.AUTHORIZE -> usbHelper.requestPermissionForTarget()
            Action.DONE -> {
                binding.layoutResult.visibility = View.GONE
                binding.cardProgress.visibility = View.GONE
                setAction(Action.CHECK)
            }
            Action.RETRY -> retry()
        }
    }

    /**
     * Reads the version, then the device info, logs them and asks the server on IO. A null answer
     * from the server counts as up to date. The returned Job is not used by its callers.
     */
    private fun checkUpdate(): Job = scope.launch {
        showProgress(R.string.checking_update)
        appendLog(getString(R.string.log_checking_update))
        try {
            val deviceInfo = try {
                // The version goes to the card before the device info is read, so it shows even
                // when the later steps fail.
                currentDeviceVersion = readVersionForCheck()
                updateDeviceCard(true, currentMode())
                checkOnlineUpdateDeviceInfo()
            } catch (e: IOException) {
                appendLog(getString(R.string.log_read_failed, e.message))
                null
            }
            // Reached both through the IOException branch above and when
            // checkOnlineUpdateDeviceInfo returns null.
            if (deviceInfo == null) {
                failCheck(R.string.error_title_check_failed, getString(R.string.error_no_firmware_info))
                return@launch
            }
            val (version, bootloader, productType) = deviceInfo
            appendLog(getString(R.string.log_device_kind, BuildConfig.DEVICE_KIND))
            appendLog(if (productType.isBlank()) getString(R.string.log_hid_model_failed)
                      else getString(R.string.log_hid_model_read, productType))
            appendLog(getString(R.string.log_firmware_version, version))
            val info = withContext(Dispatchers.IO) {
                fetchFirmwareInfo(version, BuildConfig.DEVICE_KIND, bootloader, productType)
            }
            binding.cardProgress.visibility = View.GONE
            latestInfo = info
            if (info == null) {
                binding.tvLatestVersion.text = version
                binding.tvUpdateInfo.text = ""
                appendLog(getString(R.string.log_already_latest))
                showResult(true, getString(R.string.up_to_date), "")
                setAction(Action.CHECK)
            } else {
                // Choosing the server firmware drops any picked local file, so startUpdate
                // downloads instead.
                localFile = null
                binding.tvLatestVersion.text = info.itemVersion
                binding.tvUpdateInfo.text = info.summary()
                appendLog(getString(R.string.log_new_version_found, info.itemVersion))
                showResult(true, getString(R.string.update_available), "")
                setAction(Action.UPDATE)
            }
        } catch (e: Exception) {
            // UnknownHostException, ConnectException and SocketTimeoutException are all
            // IOExceptions, so they are matched before the "HTTP " message test, and anything else
            // becomes a generic check failure.
            when {
                e is UnknownHostException -> failCheck(R.string.error_title_network, getString(R.string.error_no_network))
                e is ConnectException -> failCheck(R.string.error_title_network, getString(R.string.error_server_unreachable))
                e is SocketTimeoutException -> failCheck(R.string.error_title_network, getString(R.string.error_timeout))
                e is IOException && e.message?.startsWith("HTTP ") == true ->
                    failCheck(R.string.error_title_network, getString(R.string.error_http, e.message))
                else -> failCheck(R.string.error_title_check_failed, getString(R.string.error_check_update_failed, e.message))
            }
        }
    }

    /**
     * Hides the progress card, shows the failure and arms RETRY to run checkUpdate again.
     */
    private fun failCheck(title: Int, message: String) {
        binding.cardProgress.visibility = View.GONE
        appendLog(getString(R.string.log_task_failed, message))
        showResult(false, getString(title), message)
        retry = { checkUpdate() }
        setAction(Action.RETRY)
    }

    private fun confirmUpdate() {
        // Shows the server version if known, otherwise the local file's name. With neither, the
        // tap does nothing.
        val name = latestInfo?.itemVersion ?: localFile?.displayName ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_confirm_title)
            .setMessage(getString(R.string.dialog_confirm_message, name))
            .setPositiveButton(R.string.dialog_confirm) { _, _ -> startUpdate() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * local and info are read once at the start, so a file picked during the run does not change
     * it. The action button stays disabled until the finally block.
     */
    private fun startUpdate(): Job = scope.launch {
        val local = localFile
        val info = latestInfo
        updateRunning = true
        binding.btnAction.isEnabled = false
        binding.layoutWarning.visibility = View.VISIBLE
        showProgress(R.string.step_preparing)
        setStep(1)
        // True from the DFU reconnect until the normal reconnect. A failure in that window adds
        // the reconnect hint to the message.
        var inDfu = false
        try {
            val firmware = if (local != null) {
                appendLog(getString(R.string.log_using_local_fw, local.displayName))
                // A local file has no known version, so its recovery copy is saved with none.
                installVersion = null
                local
            } else {
                info ?: throw IOException(getString(R.string.error_no_firmware_info))
                setStep(2)
                showProgressLabel(R.string.step_downloading)
                appendLog(getString(R.string.log_downloading_fw, info.itemVersion))
                val file = downloadFirmwareToCache(info) ?: throw IOException(getString(R.string.error_md5_mismatch))
                appendLog(getString(R.string.log_download_done, file.name))
                installVersion = info.itemVersion
                loadDfuFile(file)
            }
            showProgressLabel(R.string.step_file_ready)
            // Runs before anything is asked of the watch. The returned cached file, not firmware,
            // is what dfu programs below.
            val cached = cacheFirmwareForRecovery(firmware)

            setStep(3)
            showProgressLabel(R.string.progress_entering_dfu)
            appendLog(getString(R.string.log_switching_dfu))
            // A false answer from the watch aborts the run before any wait.
            if (!withContext(Dispatchers.IO) { enterDfuModeLocked() }) {
                throw IOException("the watch refused to enter DFU mode")
            }
            appendLog(getString(R.string.log_waiting_dfu_reconnect))
            waitForDfuReconnectStep()
            inDfu = true

            showProgressLabel(R.string.progress_preparing_install)
            // Must be set before programming, which runs on IO through runIo.
            dfu.dfuFile = cached
            appendLog(getString(R.string.log_installing_fw))
            showProgressLabel(R.string.progress_verifying)
            runIo { programDfuFirmware() }
            appendLog(getString(R.string.log_install_done_rebooting))

            setStep(4)
            showProgressLabel(R.string.step_finishing)
            // Failures to leave DFU are only logged. The wait for normal mode that follows decides
            // success.
            leaveDfuAfterWrite { leaveDfuModeStep() }
            showProgressLabel(R.string.progress_waiting_reboot)
            waitForNormalReconnectStep()
            inDfu = false

            showProgressLabel(R.string.progress_confirming_version)
            // A failed read after a successful write still ends as success, with the
            // unknown-version message.
            val newVersion = try { readNewVersion() } catch (e: IOException) { null }
            currentDeviceVersion = newVersion
            updateDeviceCard(true, currentMode())
            binding.cardProgress.visibility = View.GONE
            appendLog(getString(R.string.log_task_done))
            showResult(true, getString(R.string.update_success_title),
                newVersion?.let { getString(R.string.update_success_message, it) }
                    ?: getString(R.string.update_success_message_unknown))
            setAction(Action.DONE)
        } catch (e: Exception) {
            val reason = e.message ?: e.toString()
            appendLog(getString(R.string.log_task_failed, reason))
            binding.cardProgress.visibility = View.GONE
            showResult(false, getString(R.string.update_failed_title),
                if (inDfu) reason + "\n" + getString(R.string.update_reconnect_hint) else reason)
            retry = { startUpdate() }
            setAction(Action.RETRY)
        } finally {
            updateRunning = false
            binding.btnAction.isEnabled = true
            binding.layoutWarning.visibility = View.GONE
        }
    }

    /**
     * Writing the option bytes already resets the watch, so a leave request that finds it gone is
     * logged and the flow goes on to wait for it.
     */
    private suspend fun leaveDfuAfterWrite(leave: suspend () -> Unit) {
        appendLog(getString(R.string.log_leaving_dfu))
        // Only IOException is swallowed here. Other exceptions reach the catch of the caller's
        // flow.
        try {
            runIo(leave)
        } catch (e: IOException) {
            appendLog(e.message ?: e.toString())
        }
    }

    // ── DFU recovery ──

    private fun showRecoveryDialog() {
        // Whether the recovery copy in filesDir exists decides between programming it and
        // downloading firmware.
        val cached = File(filesDir, RECOVERY_FILE)
        val version = savedRecoveryVersion()
        val builder = AlertDialog.Builder(this).setTitle(R.string.dfu_recovery_title)
            .setNegativeButton(R.string.dfu_recovery_skip, null)
        // The message names the saved version when preferences hold one.
        if (cached.exists()) {
            builder.setMessage(version?.let { getString(R.string.dfu_recovery_message_cached, it) }
                ?: getString(R.string.dfu_recovery_message_cached_unknown))
                .setPositiveButton(R.string.dfu_recovery_continue) { _, _ ->
                    recover { loadDfuFile(cached) }
                }
        } else {
            builder.setMessage(R.string.dfu_recovery_message_no_cache)
                .setPositiveButton(R.string.dfu_recovery_download) { _, _ -> recover { downloadForRecovery() } }
        }
        builder.show()
    }

    /**
     * Takes the server's newest entry for BuildConfig.CHANNEL by itemCreatTime. An empty list
     * throws.
     */
    private suspend fun downloadForRecovery(): DfuFile {
        appendLog(getString(R.string.log_dfu_recovery_download))
        val info = withContext(Dispatchers.IO) { firmwareApi.getFirmwareArray(BuildConfig.CHANNEL) }
            .maxByOrNull { it.itemCreatTime } ?: throw IOException("no firmware on the server")
        val file = downloadFirmwareToCache(info) ?: throw IOException(getString(R.string.error_md5_mismatch))
        // Set before persisting, so the saved recovery version matches the download.
        installVersion = info.itemVersion
        // The download also becomes the recovery copy, so a second failure can be recovered
        // without fetching it again.
        return persistFirmwareForRecovery(loadDfuFile(file))
    }

    /**
     * The file is read on IO, and the DfuFile keeps its path and name.
     */
    private suspend fun loadDfuFile(file: File) =
        DfuFile(file.path, file.name, withContext(Dispatchers.IO) { readFileBytes(file) })

    private fun savedRecoveryVersion() = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_RECOVERY_VERSION, null)

    /**
     * updateRunning stops onUsbReady from reopening the dialog or reading the version while the
     * watch reconnects.
     */
    private fun recover(load: suspend () -> DfuFile) = scope.launch {
        updateRunning = true
        try {
            dfu.dfuFile = load()
            // Read after load(), so a version saved by downloadForRecovery is already shown.
            // apply() updates the in-memory preferences at once.
            val version = savedRecoveryVersion()
            appendLog(version?.let { getString(R.string.log_dfu_recovery_started, it) }
                ?: getString(R.string.log_dfu_recovery_started_unknown))
            runIo { programCachedFirmware() }
            leaveDfuAfterWrite { leaveDfuModeForRecovery() }
            awaitReconnection()
            val recovered = readRecoveredVersion()
            currentDeviceVersion = recovered
            updateDeviceCard(true, currentMode())
            appendLog(getString(R.string.log_device_restored, recovered))
        } catch (e: Exception) {
            appendLog(getString(R.string.log_device_not_recovered, e.message ?: e.toString()))
        } finally {
            updateRunning = false
        }
    }

    // ── Local file, advanced tools, log ──

    private fun selectFile() {
        // Any openable document. The result comes back to onActivityResult under
        // REQUEST_PICK_FILE.
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        @Suppress("DEPRECATION")
        startActivityForResult(pick, REQUEST_PICK_FILE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other requests, a cancelled pick or a result without a URI are ignored.
        if (requestCode != REQUEST_PICK_FILE || resultCode != RESULT_OK || uri == null) return
        scope.launch {
            try {
                val file = readLocalFile(uri)
                // Cleared before persisting, so the saved recovery version for this file reads as
                // unknown.
                installVersion = null
                val kept = persistLocalFirmware(file)
                appendLog(getString(R.string.log_file_selected, file.displayName))
                appendLog(file.summary())
                // The kept copy in filesDir becomes the update source, and clearing latestInfo
                // makes startUpdate use it.
                localFile = kept
                latestInfo = null
                dfu.dfuFile = kept
                binding.tvUpdateInfo.text = file.summary()
                showResult(true, getString(R.string.local_file_ready), "")
                setAction(Action.UPDATE)
            } catch (e: Exception) {
                val message = getString(R.string.error_cannot_open_file, e.message)
                appendLog(message)
                showResult(false, message, "")
            }
        }
    }

    private fun onAdvancedTapped() {
        // The first tap leaves 4 and the fifth leaves 0, which shows the panel. Later taps go
        // negative and do nothing once the panel is visible.
        val remaining = TAPS_TO_UNLOCK - ++advancedTaps
        if (remaining > 0) {
            toast(getString(R.string.toast_tap_remaining, remaining))
        } else if (binding.layoutAdvanced.visibility != View.VISIBLE) {
            binding.layoutAdvanced.visibility = View.VISIBLE
            toast(getString(R.string.toast_advanced_unlocked))
        }
    }

    /** Runs one advanced tool off the main thread and logs its failure. */
    private fun runTask(task: suspend () -> Unit) = scope.launch {
        // Any exception from the tool is caught and logged, so a failing tool never ends the
        // scope.
        try {
            runIo(task)
        } catch (e: Exception) {
            appendLog(getString(R.string.log_task_failed, e.message ?: e.toString()))
        }
    }

    /**
     * Every block passed here runs on Dispatchers.IO through runLaunchIoBlock.
     */
    private suspend fun runIo(block: suspend () -> Unit): Unit = withContext(Dispatchers.IO) { runLaunchIoBlock(block) }

    private fun copyLog() {
        val text = binding.tvLog.text.toString()
        // An empty log only shows a toast, and nothing is put on the clipboard.
        if (text.isEmpty()) {
            toast(getString(R.string.toast_log_empty))
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.section_log), text))
        toast(getString(R.string.toast_log_copied))
    }

    // ── Views ──

    private fun showDeviceStatus(text: Int, color: Int) {
        binding.tvDeviceStatus.setText(text)
        // The dot's tint comes from the colour resource, resolved against this activity's theme.
        binding.dotStatus.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
    }

    private fun setAction(next: Action) {
        action = next
        binding.btnAction.setText(when (next) {
            Action.CHECK -> R.string.btn_check_update
            Action.UPDATE -> R.string.btn_update_now
            Action.AUTHORIZE -> R.string.btn_authorize
            Action.DONE -> R.string.btn_done
            Action.RETRY -> R.string.btn_retry
        })
    }

    /**
     * Resets the bar and detail text. The step row is hidden only for the update check.
     */
    private fun showProgress(label: Int) {
        binding.layoutResult.visibility = View.GONE
        binding.cardProgress.visibility = View.VISIBLE
        binding.layoutSteps.visibility = if (label == R.string.checking_update) View.GONE else View.VISIBLE
        binding.progressBar.progress = 0
        binding.tvProgressDetail.text = ""
        showProgressLabel(label)
    }

    private fun showProgressLabel(label: Int) = binding.tvProgressLabel.setText(label)

    /**
     * Posted to the UI thread because download and DFU progress arrive from IO threads.
     */
    private fun showPercent(percent: Int) = runOnUiThread {
        binding.progressBar.progress = percent
        binding.tvProgressDetail.text = getString(R.string.progress_percent, percent)
    }

    private fun setStep(step: Int) {
        listOf(binding.stepDot1, binding.stepDot2, binding.stepDot3, binding.stepDot4)
            .forEachIndexed { i, dot -> dot.isEnabled = i < step }
        listOf(binding.stepLine1, binding.stepLine2, binding.stepLine3).forEachIndexed { i, line ->
            line.setBackgroundColor(ContextCompat.getColor(this,
                if (i < step - 1) R.color.md_theme_light_primary else R.color.status_disconnected))
        }
    }

    private fun showResult(success: Boolean, title: String, message: String) {
        binding.layoutResult.visibility = View.VISIBLE
        // The icon follows success and the text follows the given title and message.
        binding.ivResultIcon.setImageResource(if (success) R.drawable.ic_check_circle else R.drawable.ic_error_circle)
        binding.tvResultTitle.text = title
        binding.tvResultMessage.text = message
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        /** The watch in normal mode. */
        val NORMAL_IDS = setOf(0x0483 to 0x5750)
        // The USB ids the watch uses in DFU mode, passed to Dfu in onCreate.
        const val DFU_VID = 0x0483
        const val DFU_PID = 0xDF11

        private const val REQUEST_PICK_FILE = 1
        private const val TAPS_TO_UNLOCK = 5
        private const val VERSION_READ_ATTEMPTS = 3
        private const val VERSION_RETRY_DELAY_MS = 500L
        // Applies to both the wait for DFU mode and the wait for normal mode.
        private const val RECONNECT_TIMEOUT_MS = 20_000L
        // Lives in filesDir and is overwritten by each persisted firmware.
        private const val RECOVERY_FILE = "recovery.dfu"
        // Lives in cacheDir and is overwritten by each download.
        private const val DOWNLOAD_FILE = "firmware.dfu"
        // The preference file and key that hold the recovery copy's version.
        private const val PREFS = "firmware"
        private const val KEY_RECOVERY_VERSION = "recovery_version"
    }
}
