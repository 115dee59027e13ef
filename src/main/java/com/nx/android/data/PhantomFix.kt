package com.nx.android.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.nx.android.R
import com.nx.android.domain.PhantomCheck
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.interfaces.RSAPrivateCrtKey
import java.util.Collections
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.conscrypt.Conscrypt

/**
 * Switches off the Android 12+ phantom-process limit on the phone itself:
 * pairs with Wireless debugging over loopback using the code the user
 * enters, then runs `settings`/`device_config` commands over that adb
 * connection and verifies the result.
 */
internal object PhantomFix {

    /** Progress of the fix, observed by the settings screen. */
    sealed interface State {
        data object Idle : State
        data class Waiting(val pairPort: Int?) : State
        data class Working(val step: String) : State
        data object Done : State
        data class Failed(val message: String) : State
    }

    const val EXTRA_CODE = "code"

    private const val NOTIFY_ID = 7
    private const val CHANNEL = "phantom-fix"
    private const val PREFS = "phantom-fix"
    private const val KEY = "settings_enable_monitor_phantom_procs"

    /**
     * Compose state, so the screen recomposes when the fix moves to a new step.
     */
    private val stateHolder = mutableStateOf<State>(State.Idle)
    val state: State get() = stateHolder.value
    private fun setState(s: State) { stateHolder.value = s }

    private var app: Context? = null
    private var locale: AppLocale? = null

    /** Keeps the application context and the app's locale for localized texts. */
    fun attach(ctx: Context, loc: AppLocale) {
        app = ctx.applicationContext
        locale = loc
    }

    private fun str(id: Int, vararg args: Any): String {
        // The app's locale wins. Before attach() no context is known and texts are empty.
        locale?.let { return it.str(id, *args) }
        val ctx = app ?: return ""
        return ctx.getString(id, *args)
    }

    fun status(ctx: Context): PhantomCheck.Status {
        val sdk = Build.VERSION.SDK_INT
        if (sdk < 31) return PhantomCheck.Status.NOT_NEEDED
        // On API 31 a stored success short-circuits the check, and no commands are run.
        if (sdk == 31 && prefs(ctx).getBoolean("fixed", false)) return PhantomCheck.Status.OFF
        val mpp = runCmd("/system/bin/device_config", "get", "activity_manager",
            "max_phantom_processes").trim()
        val km = runCatching {
            Settings.Global.getString(ctx.contentResolver, KEY)
        }.getOrNull().orEmpty()
        // The feature-flag override as a system property.
        val pkm = getprop("persist.sys.fflag.override.$KEY")
        return PhantomCheck.status(sdk, mpp, km, pkm)
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Runs a command and returns its output (stderr included), or
     *  `<Exception: message>` when it can't be run. */
    private fun runCmd(vararg cmd: String): String = runCatching {
            ProcessBuilder(*cmd).redirectErrorStream(true).start().let { p ->
                val out = p.inputStream.bufferedReader().readText()
                // The output is read to the end before waiting, so a full pipe can't block the
                // process.
                p.waitFor()
                out
            }
        }.getOrElse { "<${it.javaClass.simpleName}: ${it.message}>" }

    /** Reads a system property through `getprop`. */
    private fun getprop(name: String): String =
        runCmd("/system/bin/getprop", name).trim()

    // --- flow -------------------------------------------------------------

    private var discoveries: List<Mdns> = emptyList()

    @Volatile private var pairPort: Int? = null
    @Volatile private var connectPort: Int? = null

    // Whether Wireless debugging was on before begin(); if it was off,
    // it is switched off again after the fix.
    private var wifiAdbWasOn = true

    /**
     * Starts watching mDNS for the pairing and connect services and posts
     * the notification that asks for the pairing code. Does nothing while
     * a fix is running.
     */
    fun begin(ctx: Context) {
        val ctx = ctx.applicationContext
        if (state is State.Working) return
        // If the setting can't be read, it counts as on, so Wireless debugging is never switched
        // off on a guess.
        wifiAdbWasOn = runCatching {
            Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) == 1
        }.getOrDefault(true)
        pairPort = null
        connectPort = null
        stopDiscovery()
        discoveries = listOf(
            Mdns(ctx, "_adb-tls-pairing._tcp") { port ->
                pairPort = port
                // Only updates the screen while waiting. Once a fix is running, a late port does
                // not replace the Working state.
                if (state is State.Waiting) setState(State.Waiting(port))
            },
            Mdns(ctx, "_adb-tls-connect._tcp") { port ->
                connectPort = port
            },
        ).onEach { it.start() }
        setState(State.Waiting(null))
        notifyCodeRequest(ctx)
    }

    /** Drops the discovery, removes the notification and goes back to
     *  Idle; a running fix is left alone. */
    fun cancel(ctx: Context) {
        stopDiscovery()
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIFY_ID)
        // Discovery and the notification go away, but a running fix keeps its state and reports
        // its own result.
        if (state !is State.Working) setState(State.Idle)
    }

    private fun stopDiscovery() {
        discoveries.forEach(Mdns::stop)
        discoveries = emptyList()
    }

    /** Pairs with [code] (digits only), connects and lifts the limit on a
     *  worker thread. [port] overrides the pairing port found by mDNS.
     *  [done] runs afterwards on that thread, or at once if a fix is
     *  already running. */
    fun submit(ctx: Context, code: String, port: Int? = null, done: () -> Unit = {}) {
        val ctx = ctx.applicationContext
        // done() runs at once and nothing else happens while a fix is in progress.
        if (state is State.Working) return done()
        setState(State.Working(str(R.string.phantom_step_pairing)))
        notifyProgress(ctx)
        thread(name = "phantom-fix") {
            try {
                // Any exception lands in Failed, and done() always runs in finally.
                run(ctx, code.filter(Char::isDigit), port)
                prefs(ctx).edit().putBoolean("fixed", true).apply()
                setState(State.Done)
            } catch (e: AdbWire.PairingRejected) {
                setState(State.Failed(str(R.string.phantom_err_code)))
            } catch (e: Exception) {
                Log.w(TAG, "fix failed", e)
                setState(State.Failed(e.message ?: e.javaClass.simpleName))
            } finally {
                // Discovery keeps running after a failure, so a retry from the notification can
                // still use the ports found by mDNS.
                if (state is State.Done) stopDiscovery()
                notifyResult(ctx)
                done()
            }
        }
    }

    private fun run(ctx: Context, code: String, portOverride: Int?) {
        // Checked after non-digits were removed, so "123 456" passes as "123456".
        if (code.length != 6) throw IllegalArgumentException(str(R.string.phantom_err_code_format))
        val key = key(ctx)
        val wire = AdbWire(key, ConscryptTls, "nx2a@${Build.MODEL}")

        // A port given by the caller wins. Otherwise mDNS has up to 15 s to report one.
        val pairPort = portOverride
            ?: waitFor(mdnsPatience) { PhantomFix.pairPort }
            ?: error(str(R.string.phantom_err_no_pairing))
        wire.pair(LOOPBACK, pairPort, code)

        // Connect port: first the adb TLS port property, then mDNS.
        setState(State.Working(str(R.string.phantom_step_connecting)))
        // An empty or non-numeric property gives null, and 0 or out-of-range values are rejected.
        // Either way the mDNS port is used instead. The "adb.tls.port" setting, when set, is read
        // in the property's place (it points the fix at another adbd, such as a stand-in).
        val connectPort = (prefs(ctx).getString("adb.tls.port", null) ?: getprop("service.adb.tls.port"))
            .toIntOrNull()?.takeIf { it in 1..65535 }
            ?: waitFor(mdnsPatience) { PhantomFix.connectPort }
            ?: error(str(R.string.phantom_err_no_connect))

        setState(State.Working(str(R.string.phantom_step_changing)))
        // All changes and the read-back in one shell command; the lines
        // after `=` are the values used to verify the change. The settings
        // key is only written above API 31.
        val sdk = Build.VERSION.SDK_INT
        val script = buildList {
            if (sdk > 31) {
                add("settings put global $KEY false")
            }
            // Disables device_config sync so the put below is not replaced by a later config sync.
            add("device_config set_sync_disabled_for_tests persistent")
            add("device_config put activity_manager max_phantom_processes $MAX")
            // This marker separates the output of the changes from the read-back.
            add("echo =")
            add("settings get global $KEY")
            add("device_config get activity_manager max_phantom_processes")
        }.joinToString("; ")
        val out = wire.exec(LOOPBACK, connectPort, script)
        // The script prints "=" on its own line before the read-back, so everything after the last
        // "=\n" is the verified output. For example, "...=\nfalse\n2147483647\n" gives ["false",
        // "2147483647", ""]: index 0 is the settings value and index 1 is the device_config value.
        val verdict = out.substringAfterLast("=\n").lines().map(String::trim)
        val effective = when {
            // Above API 31, either change counts as success. On API 31 only the device_config
            // value is checked, because the settings key is not written there.
            sdk > 31 -> verdict.getOrNull(0) == "false" || verdict.getOrNull(1) == MAX
            else -> verdict.getOrNull(1) == MAX
        }
        if (!effective) error(str(R.string.phantom_err_not_confirmed, verdict.joinToString(" / ")))
        Log.i(TAG, "limit switched off (${verdict.joinToString(" / ")}); " +
            "Wireless debugging was on before: $wifiAdbWasOn")

        // Turn Wireless debugging off again if it was off before; best
        // effort, the change is already made.
        if (!wifiAdbWasOn) runCatching {
            wire.exec(LOOPBACK, connectPort, "settings put global adb_wifi_enabled 0", 5_000)
        }
    }

    // Polls the value every 250 ms until it is set or the time is up.
    private fun waitFor(ms: Long, value: () -> Int?): Int? {
        // With 15 000 ms this is about 60 polls. One last read after the deadline catches a port
        // set during the final sleep.
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            Thread.sleep(250)
        }
        return value()
    }

    private const val mdnsPatience = 15_000L

    // --- key as a file -----------------------------------------------------

    /** The adb key lives in a file under noBackupFilesDir; a missing or
     *  unreadable key is replaced by a new one. */
    private fun key(ctx: Context): RSAPrivateCrtKey {
        // Files in noBackupFilesDir are left out of backups, so the key is not restored onto
        // another device.
        val file = File(ctx.noBackupFilesDir, "adb-key.pk8")
        // A key that fails to load falls through to a new key, which means pairing again.
        if (file.isFile) runCatching { AdbWire.loadKey(file.readBytes()) }
            .onSuccess { return it }
        val key = AdbWire.newKey()
        // Writing to a temporary file first keeps a partly written key from appearing under the
        // real name.
        val tmp = File(file.path + ".tmp")
        tmp.writeBytes(key.encoded)
        tmp.renameTo(file)
        return key
    }

    // --- entry into Settings ----------------------------------------------

    fun developerOptionsOn(ctx: Context): Boolean = runCatching {
        Settings.Global.getInt(ctx.contentResolver, "development_settings_enabled", 0) == 1
    }.getOrDefault(true)

    /** Opens Developer options at Wireless debugging, or About phone when
     *  Developer options are off; failures are ignored. */
    fun openDeveloperOptions(ctx: Context) {
        val wifi = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
            .putExtra(
                ":settings:show_fragment_args",
                Bundle().apply { putString(":settings:fragment_args_key", "toggle_adb_wireless") },
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val about = Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the setting can't be read, Developer options are assumed to be on.
        runCatching { ctx.startActivity(if (developerOptionsOn(ctx)) wifi else about) }
    }

    // --- notifications ------------------------------------------------------

    /** Creates the notification channel and reports whether notifications
     *  are enabled. */
    fun prepareNotifications(ctx: Context): Boolean =
        channel(ctx.applicationContext).areNotificationsEnabled()

    private fun channel(app: Context): NotificationManager {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, str(R.string.phantom_channel), NotificationManager.IMPORTANCE_HIGH))
        return nm
    }

    private fun base(app: Context) = Notification.Builder(app, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
        .setContentTitle(str(R.string.phantom_notify_title))
        .setOnlyAlertOnce(true)

    private fun notifyCodeRequest(app: Context, problem: String? = null) {
        val nm = channel(app)
        val remote = RemoteInput.Builder(EXTRA_CODE)
            .setLabel(str(R.string.phantom_code_label))
            .build()
        // From API 31 the PendingIntent must be mutable for the reply text to be filled in.
        val mutable = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post.
        val pi = PendingIntent.getBroadcast(app, 0,
            Intent(app, PhantomFixReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or mutable)
        val action = Notification.Action.Builder(null, str(R.string.phantom_code_action), pi)
            .addRemoteInput(remote)
            .build()
        // The expanded text shows the problem, if any, above the hint.
        val hint = listOfNotNull(problem, str(R.string.phantom_notify_code)).joinToString("\n")
        // Collapsed, the notification shows only the problem when there is one. Expanded, it shows
        // the problem followed by the hint.
        nm.notify(NOTIFY_ID, base(app)
            .setContentText(problem ?: hint)
            .setStyle(Notification.BigTextStyle().bigText(hint))
            .addAction(action)
            .setOngoing(true)
            .build())
    }

    private fun notifyProgress(app: Context) {
        channel(app).notify(NOTIFY_ID, base(app)
            .setContentText(str(R.string.phantom_step_pairing))
            .setProgress(0, 0, true)
            .setOngoing(true)
            .build())
    }

    private fun notifyResult(app: Context) {
        when (val s = state) {
            is State.Done -> channel(app).notify(NOTIFY_ID, base(app)
                .setContentText(str(R.string.phantom_done))
                .setAutoCancel(true)
                .build())
            is State.Failed -> notifyCodeRequest(app, s.message)
            else -> {}
        }
    }

    // --- wire parts -----------------------------------------------------------

    private object ConscryptTls : AdbWire.Tls {
        override val provider by lazy { Conscrypt.newProvider() }
        override fun exportKeyingMaterial(socket: SSLSocket, label: String, length: Int) =
            Conscrypt.exportKeyingMaterial(socket, label, null, length)
    }

    /** Discovers one mDNS service type and resolves the services found one
     *  at a time from a queue. Only ports of services on this phone
     *  (loopback or one of its own addresses) are reported. */
    private class Mdns(app: Context, private val type: String, private val onPort: (Int) -> Unit) {
        private val nsd = app.getSystemService(NsdManager::class.java)!!
        private val queue = ArrayDeque<NsdServiceInfo>()
        /**
         * Only one resolve runs at a time. Every outcome (resolved, failed or thrown) ends in
         * done(), which starts the next queued service.
         */
        private var resolving = false
        @Volatile private var stopped = false

        private val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(s: NsdServiceInfo) {
                synchronized(queue) { queue.addLast(s) }
                next()
            }
            override fun onDiscoveryStarted(t: String) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onServiceLost(s: NsdServiceInfo) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) {}
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
        }

        fun start() = runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
        fun stop() { stopped = true; runCatching { nsd.stopServiceDiscovery(listener) } }

        private fun next() {
            // The check and the claim of the slot share one lock, so two callbacks can't start
            // resolves together.
            val s = synchronized(queue) {
                if (resolving || stopped) null
                else queue.removeFirstOrNull()?.also { resolving = true }
            } ?: return
            runCatching {
                nsd.resolveService(s, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) = done()
                    override fun onServiceResolved(si: NsdServiceInfo) {
                        val address = si.host
                        // Services advertised by other devices on the network are ignored. Only
                        // ports on this phone are reported.
                        if (address != null && isThisPhone(address) && si.port in 1..65535)
                            onPort(si.port)
                        done()
                    }
                })
            }.onFailure { done() }
        }

        private fun done() {
            synchronized(queue) { resolving = false }
            next()
        }

        private fun isThisPhone(a: InetAddress): Boolean =
            a.isLoopbackAddress || runCatching {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .any { ni ->
                        Collections.list(ni.inetAddresses)
                            .any { it.address.contentEquals(a.address) }
                    }
            }.getOrDefault(false)
    }

    private const val LOOPBACK = "127.0.0.1"
    /**
     * This is Int.MAX_VALUE as text. It is compared as a string against the device_config output.
     */
    private const val MAX = "2147483647"
    private const val TAG = "nx2a-phantom"
}
