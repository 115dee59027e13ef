package com.nx.android.appstate

import android.os.Environment
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.R
import com.nx.android.data.AppLocale
import com.nx.android.data.AppLog
import com.nx.android.data.PortRunner
import com.nx.android.data.PrefsStore
import com.nx.android.domain.DoctorOutput
import com.nx.android.domain.EnvCheck
import com.nx.android.domain.ObFacts
import com.nx.android.domain.ObStep
import com.nx.android.domain.OnboardingLogic
import com.nx.android.domain.environment.EnvironmentSetup
import com.nx.android.domain.environment.GuestProcessLauncher
import java.io.File
import java.io.FileInputStream
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Every live fact the first-run guide reads + acts on: which step, the keys path and
 * its verdict, unpack progress, and every handler (choose/check/skip keys, unpack, battery
 * sign-off, next/back, reset). Pre-flight diagnostics stay in [EnvCheckState].
 */
@Singleton
class OnboardingState @Inject constructor(
    private val prefs: PrefsStore,
    private val env: EnvironmentSetup,
    private val guestLauncher: GuestProcessLauncher,
    private val locale: AppLocale,
    private val envCheck: EnvCheckState,
) {
    var active by mutableStateOf(false); private set
    var step by mutableStateOf(ObStep.WELCOME); private set
    var keysPath by mutableStateOf(prefs.keys); private set
    var keysOk by mutableStateOf(false); private set
    var keysChecking by mutableStateOf(false); private set
    var keysDetail by mutableStateOf(""); private set
    var keysSkipped by mutableStateOf(false); private set
    var unpacking by mutableStateOf(false); private set
    var unpackStep by mutableStateOf(""); private set
    var unpackError by mutableStateOf(""); private set   // non-empty = unpack failed
    var envReady by mutableStateOf(env.ready); private set
    var batteryOk by mutableStateOf(false)               // manual sign-off: not detectable

    /** Set from outside; not part of the resumed flow. */
    @Volatile var storageOk = false

    val lastCheck get() = env.lastCheck

    /** Shows the guide, resuming at the saved step. */
    fun open() {
        // The saved step is read before anything else so resume() sees the step the guide last
        // stood on.
        val s = prefs.str("ob.step")
        refreshEnv()
        keysPath = prefs.keys

        // Resume where it left off.
        step = OnboardingLogic.resume(s, prefs.bool("ob.later"), facts())
        active = true
        enter()   // prefill keys if landed there
    }

    fun openLibrary() { prefs.put("ob.completed", true); prefs.put("ob.later", false); active = false }

    fun next() {
        // Moves forward only when the gate allows it. DONE is the last step, so the ordinal + 1
        // lookup never runs past the entries.
        if (OnboardingLogic.canAdvance(step, facts()) && step < ObStep.DONE) {
            step = ObStep.entries[step.ordinal + 1]; saveStep(); enter()
        }
    }

    fun back() {
        // WELCOME is the first step; stopping here keeps the ordinal - 1 lookup from reaching -1.
        if (step <= ObStep.WELCOME) return
        step = ObStep.entries[step.ordinal - 1]; saveStep(); enter()
    }

    /**
     * Any step move marks the guide as left for later, and openLibrary() clears that mark.
     */
    private fun saveStep() { prefs.put("ob.step", step.name); prefs.put("ob.later", true) }

    /** Centralized step entry: single prefill + re-detect guarantee (used by open/next/back). */
    private fun enter() {
        refreshEnv()
        when (step) {
            ObStep.KEYS -> prefillKeys()
            else -> Unit
        }
    }

    /** Wipes the environment off the UI thread like unpack does, then re-detects. */
    fun resetEnv() {
        Thread {
            env.reset()
            refreshEnv()
            envCheck.refresh()
        }.start()
    }

    /** Snapshot of everything the gate logic needs, from live state. */
    fun facts() = ObFacts(
        storageOk = storageOk,
        freeGB = freeGB(),
        neededGB = NEEDED_GB,
        envReady = envReady,
        keysPath = keysPath,
        keysOk = keysOk,
        keysSkipped = keysSkipped,
        batteryOk = batteryOk,
    )
    private fun refreshEnv() { envReady = env.ready }

    fun freeGB(): Long = try {
        val s = StatFs(Environment.getDataDirectory().path)
        // Integer division rounds down: 1.9 GiB free reports 1, and 0.9 GiB reports 0. Any failure
        // to stat also reports 0.
        s.availableBytes / (1024L * 1024 * 1024)
    } catch (e: Exception) { 0 }

    /** Extract the guest environment off-thread. Owns the working/error flags so the view
     *  is a pure reader; re-evaluates envReady + refreshes the pre-flight snapshot after
     *  success and failure alike. */
    fun unpack() {
        // The flag is set on the calling thread before the worker starts, so a second tap is
        // ignored.
        if (unpacking) return
        unpacking = true; unpackError = ""
        Thread {
            try {
                // Progress text is written from the worker thread as each stage reports.
                env.unpack { s -> unpackStep = s }
                unpacking = false
            } catch (e: Exception) {
                // The message reads like "IOException: disk full". A null message shows as "null".
                unpacking = false; unpackError = "${e.javaClass.simpleName}: ${e.message}"
                AppLog.line(locale.str(R.string.onb_prepare_failed, e.message.toString())) }
            // Runs after both success and failure, so envReady and the pre-flight snapshot always
            // reflect the unpack result.
            refreshEnv()
            envCheck.refresh()
        }.start()
    }

    fun chooseKeys(path: String) { keysPath = path; keysSkipped = false; prefs.writeKeys(path); checkKeys() }
    /**
     * Clearing keysOk means a skipped path never counts as validated.
     */
    fun skipKeys() { keysSkipped = true; keysOk = false }
    /**
     * The path is re-checked only when one is set.
     */
    fun unskipKeys() { keysSkipped = false; if (keysPath.isNotBlank()) checkKeys() }

    /** Start point for the key picker: the chosen keys' folder if there is one,
     *  else the usual keys folder on shared storage. */
    fun getKeysStartDir(): File {
        val p = keysPath.trim()
        // A bare file name has no parent, so the usual folder is used instead.
        if (p.isNotEmpty()) File(p).parentFile?.let { return it }
        return File(Environment.getExternalStorageDirectory(), USUAL_KEYS_FOLDER)
    }

    private fun prefillKeys() {
        // Doctor runs on entry only when it could change something: keys not skipped, not already
        // valid, and a path is set.
        if (keysSkipped || keysOk || keysPath.isBlank()) return
        checkKeys()
    }

    /** Quick read-access probe for the keys file. */
    private fun readable(path: String): Boolean {
        // Any open or read failure counts as unreadable. An empty file still passes, because
        // read() just returns -1.
        try { FileInputStream(File(path)).use { it.read(ByteArray(16)) } } catch (e: Exception) { return false }
        return true
    }

    /** Validate keys by running the `doctor` check on-device. */
    fun checkKeys() {
        val p = keysPath.trim()
        // An empty or missing path fails at once, without launching doctor.
        if (p.isEmpty() || !File(p).isFile) {
            keysOk = false; keysDetail = if (p.isEmpty()) locale.str(R.string.onb_no_keys_chosen) else
                locale.str(R.string.onb_file_missing, p); return
        }
        keysChecking = true; keysDetail = ""
        val buf = StringBuilder()
        val runner = PortRunner(env, guestLauncher, locale, onLine = { buf.appendLine(it) })
        runner.doctor(p, true) {
            keysChecking = false
            // A file that exists but cannot be opened is reported as unreadable, whatever doctor
            // printed.
            if (!readable(p)) { keysOk = false; keysDetail = locale.str(R.string.onb_keys_unreadable, p); return@doctor }
            val rows = DoctorOutput.rows(buf.toString())
            if (rows == null) { keysOk = false; keysDetail = locale.str(R.string.onb_check_no_output); return@doctor }
            val key = DoctorOutput.row(rows, EnvCheck.KEYS_ROW)
            if (key == null) { keysOk = false; keysDetail = locale.str(R.string.onb_check_no_keys); return@doctor }
            // A missing "ok" field reads as false, and a missing detail reads as an empty string.
            keysOk = key.optBoolean("ok")
            keysDetail = key.optString("detail")
        }
    }

    companion object {
        const val NEEDED_GB = 1L          // free space the storage gate asks for
        /** Conventional keys location on shared storage. */
        const val USUAL_KEYS_FOLDER = "switch"
    }
}
