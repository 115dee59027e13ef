package com.nx.android.data

import android.content.Context
import android.util.Log
import com.nx.android.core.storage.AppPaths
import com.nx.android.domain.environment.EnvironmentSetup
import com.nx.android.domain.environment.GuestProcessLauncher
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Unpacks the guest Linux environment from the app assets and starts guest Python
 * processes. Exposes the paths and the environment the guest needs.
 */
@Singleton
class Env @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val paths: AppPaths,
) : EnvironmentSetup, GuestProcessLauncher {

    /**
     * The prefix is added to the asset build id before it is compared or stored, so changing it
     * makes every stored stamp differ and forces one refresh.
     */
    companion object { const val TAG = "Nx2aEnv"; private const val STAMP_GEN = "wipe1:" }

    /** Bootstrap paths, taken once from [AppPaths]. */
    val files: File = paths.files
    val rootfs: File = paths.rootfs
    val tool: File = paths.tool
    val home: File = paths.home
    val nxHome: File = paths.nxHome
    val tmp: File = paths.tmp
    val ports: File = paths.ports
    val work: File = paths.work

    val loader: File = File(rootfs, "usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1")
    val python: File  = File(rootfs, "usr/bin/python3.13")
    /**
     * This is the same file as loader; it is passed to the patch script as the new ELF
     * interpreter.
     */
    val interpPath = "${rootfs.absolutePath}/usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1"

    /** Asset path → file mode, read from modes.json in the assets.
     *  If it is missing or cannot be read, the map is empty. */
    private val modes: Map<String, Long> by lazy {
        try {
            ctx.assets.open("modes.json").use { ins ->
                val json = JSONObject(ins.readBytes().toString(Charsets.UTF_8))
                val out = HashMap<String, Long>()
                val keys = json.keys()
                while (keys.hasNext()) { val k = keys.next(); out[k] = json.getLong(k) }
                out
            }
        } catch (_: Exception) { emptyMap() }
    }

    override val ready: Boolean
        get() = python.exists() && File(tool, "porter").isDirectory &&
            File(tool, "toolchain/clang/bin/clang").exists()

    val dotnet: File get() = File(nxHome, "toolchains/dotnet/dotnet")

    override fun guestEnv(): Map<String, String> {
        home.mkdirs()
        tmp.mkdirs()
        nxHome.mkdirs()
        return mutableMapOf(
            "PATH" to "$tool/toolchain/clang/bin:$tool/toolchain/bin:$rootfs/usr/bin",
            "HOME" to home.absolutePath,
            "TMPDIR" to tmp.absolutePath,
            "PYTHONHOME" to "$rootfs/usr",
            "PYTHONPATH" to "$tool/pylibs",
            "LD_LIBRARY_PATH" to "$rootfs/usr/lib/aarch64-linux-gnu:$rootfs/usr/lib",
            "NX2A_HOME" to nxHome.absolutePath,
            "NX2A_NDK" to "$tool/toolchain/ndk",
            "NX2A_REPO" to tool.absolutePath,          // the tool dir
            "NX2A_NX_EXTRACT" to "$tool/tools/nx_extract",
            "NX2A_WORK" to work.absolutePath,
            "NX2A_RUNTIMES" to paths.runtimes.absolutePath,
            "NX2A_PLAYER_API_REVISION" to "8",
            "PYTHONUNBUFFERED" to "1",
            "PYTHONIOENCODING" to "utf-8",
            "DOTNET_SYSTEM_GLOBALIZATION_INVARIANT" to "1",
            "DOTNET_EnableWriteXorExecute" to "0",
            "DOTNET_CLI_TELEMETRY_OPTOUT" to "1",
            "DOTNET_SKIP_FIRST_TIME_EXPERIENCE" to "1",
            "NUGET_PACKAGES" to "$nxHome/nuget",
        )
    }

    /**
     * Starts a guest Python process without a PTY, in the tool directory, with stderr
     * merged into stdout.
     */
    @Synchronized
    override fun guest(args: List<String>, extra: Map<String, String>): Process {
        // A failed refresh is only logged and leaves the stored build id unchanged, so the check
        // below still sees a mismatch and refuses to run the guest.
        refreshTools()                 // never run on a stale tree
        if (buildIdChanged())
            throw IllegalStateException("Runtime tools are not ready. Prepare the environment and retry.")
        return startGuest(args, tool, extra)
    }

    // Internals -------------------------------------------------------------------------------------------

    private fun startGuest(args: List<String>, cwd: File = tool, extra: Map<String, String> = emptyMap()): Process {
        // Python is started through the loader, so it runs even when its own ELF interpreter has
        // not been patched yet; patchInterpreters relies on this.
        val cmd = mutableListOf<String>().apply {
            add(loader.absolutePath); add(python.absolutePath); addAll(args)
        }
        return ProcessBuilder(cmd).directory(cwd).apply {
            redirectErrorStream(true)
            // The extra entries are put after guestEnv(), so a caller can override any default
            // variable.
            environment().putAll(guestEnv()); environment().putAll(extra)
        }.start()
    }

    override fun unpack(onStep: (String) -> Unit) {
        // True when the rootfs is already installed, or once rootfs.pkg has been fully extracted.
        // A failure during extraction deletes the partial rootfs, so python.exists() cannot pass
        // on half a tree. Later failures keep the rootfs.
        var rootfsPublished = python.exists()
        try {
            unpackNow(onStep) { rootfsPublished = true }
        } catch (error: Exception) {
            if (!rootfsPublished) rootfs.deleteRecursively()
            throw error
        }
    }

    private fun unpackNow(onStep: (String) -> Unit, markRootfsPublished: () -> Unit) {
        fun step(s: String) { Log.i(TAG, "step: $s"); onStep(s) }

        // Everything already in place (rootfs + dotnet + marker): do not extract
        // again, only refresh the tools, patch and verify.
        if (ready && dotnet.exists() && marker.exists()) {
            // Even on this fast path, patching and the live check run on every call, and either
            // one can throw.
            copyAssets("tool/tools", File(tool, "tools")); step("the interpreter paths"); patchInterpreters(); step("the check"); check(); return
        }

        // 1-3. Each piece is installed only if it is missing.
        if (!python.exists()) {
            step("the Linux environment")
            ctx.assets.open("rootfs.pkg").use { GZIPInputStream(it).use { gz -> Tar.unpack(gz, rootfs) } }
            markRootfsPublished()
        }
        // The tool and the toolchain each have their own stamp file.
        if (!File(files, ".nx2a-tool").exists()) {
            step("the tool")
            // The stamp is written only after the copy completes, so a copy that throws is retried
            // on the next unpack.
            copyAssets("tool", tool); File(files, ".nx2a-tool").writeText("1")
        }
        if (!File(files, ".nx2a-toolchain").exists()) {
            step("the build tools")
            copyAssets("toolchain", File(tool, "toolchain")); File(files, ".nx2a-toolchain").writeText("1")
        }
        if (!dotnet.exists()) {
            step("the .NET runtime")
            try {
                ctx.assets.open("dotnet.pkg").use {
                    GZIPInputStream(it).use { gz -> Tar.unpack(gz, File(nxHome, "toolchains/dotnet")) }
                }
            } catch (_: java.io.IOException) {
                // A missing or unreadable dotnet.pkg is skipped; a half-written tree is removed so
                // the next unpack extracts it again.
                File(nxHome, "toolchains/dotnet").deleteRecursively()
            }
        }

        // 4. Refresh the tool scripts, fix .NET globalization and patch the ELF interpreters.
        copyAssets("tool/tools", File(tool, "tools"))
        // Failures here are only logged and never stop the unpack.
        fixGlobalization()
        step("the interpreter paths"); patchInterpreters()

        // 5. Live check (imports C extensions).
        step("the check"); check()

        // The marker is written last, only after the live check has passed.
        marker.writeText("1")
    }

    private val marker: File get() = File(files, ".nx2a-unpacked")

    /** Removes the installed environment and its stamps; the work directory is kept. */
    override fun reset() {
        marker.delete()
        File(files, ".nx2a-tool").delete()
        File(files, ".nx2a-toolchain").delete()
        rootfs.deleteRecursively(); tool.deleteRecursively(); nxHome.deleteRecursively()
        home.deleteRecursively(); tmp.deleteRecursively()
    }

    private fun check() {
        val p = startGuest(listOf("-c",
            "import sys, lz4.block, capstone, os; " +
            "print('guest ok', sys.version.split()[0], 'storage', " +
            "'yes' if os.access('/sdcard', os.R_OK) else 'no')"))
        // Stdout is read to the end before waitFor(), so a full pipe cannot block the child.
        // Stderr is merged into it by startGuest.
        val out = p.inputStream.bufferedReader().readText(); p.waitFor()
        val err = p.errorStream.bufferedReader().readText()
        if (p.exitValue() != 0 || !out.contains("guest ok")) {
            Log.e(TAG, "the guest does not run (exit ${p.exitValue()}): ${(err + out).trim().take(400)}")
            throw java.io.IOException("the guest does not run (exit ${p.exitValue()}): ${(err + out).trim().take(400)}")
        }
        // lastCheck changes only after a successful check.
        lastCheck = out.trim()
        Log.i(TAG, "check: " + out.trim())
    }

    override var lastCheck: String = ""
        private set

    /** Copies the asset tree under `path` into `dest`, recursively, applying the
     *  modes from modes.json to each copied file. */
    private fun copyAssets(path: String, dest: File) {
        val kids = ctx.assets.list(path)
        if (kids == null) return
        // A path with no entries still gets its destination directory.
        if (kids.isEmpty()) { dest.mkdirs(); return }
        dest.mkdirs()
        // Some asset managers (Robolectric's) list whole sub-paths ("porter/game.py"); only the
        // first part of each names a child here.
        for (k in kids.map { it.substringBefore('/') }.distinct()) {
            val child = "$path/$k"
            val out = File(dest, k)
            val grand = ctx.assets.list(child)
            // An entry with no children is treated as a file and copied byte for byte.
            if (grand == null || grand.isEmpty()) {
                ctx.assets.open(child).use { a -> out.outputStream().use { a.copyTo(it) } }
                // Mode keys are full asset paths, such as "tool/tools/x.py". 420 is octal 0644.
                Tar.applyMode(out, modes[child] ?: 420L)   // default 0644
            } else {
                copyAssets(child, out)                 // directory with contents
            }
        }
    }

    /** Keep the staging trees in step with the assets carried by the app. */
    @Synchronized
    override fun refreshTools() {
        if (!python.exists()) return
        // An empty map means modes.json is missing or could not be read.
        if (modes.isEmpty()) { Log.i(TAG, "the app carries no payload: the tree is left alone"); return }
        try {
            // Any failure below is logged and swallowed. The build id is not stored, so the next
            // call retries.
            if (!buildIdChanged()) return
            Log.i(TAG, "the assets are newer than the tree: it goes and comes again")
            // Clear the tool tree except the toolchain, copy the tool assets,
            // then replace the toolchain with the one from the assets.
            wipeTree()
            copyAssets("tool", tool)
            File(tool, "toolchain").deleteRecursively()
            copyAssets("toolchain", File(tool, "toolchain"))
            fixGlobalization(); patchInterpreters(); check()
            // The build id is stored only after patching and the live check have both passed.
            storeBuildId()
            Log.i(TAG, "the tools were refreshed")
        } catch (e: Exception) {
            Log.e(TAG, "the tools were not refreshed: ${e.message}")
        }
    }

    private fun wipeTree() { for (child in tool.listFiles().orEmpty()) if (child.name != "toolchain") child.deleteRecursively() }

    /** True when the assets carry a build id that differs from the stored one. */
    private fun buildIdChanged(): Boolean {
        val asset = stampInAssets()
        // Without a build-id asset, the tree is never treated as stale.
        if (asset.isEmpty()) return false
        return asset != storedBuildId()
    }
    private fun stampInAssets(): String = try {
        val id = ctx.assets.open("build-id").use { it.readBytes().toString(Charsets.UTF_8).trim() }
        // An empty id gives "", which means there is no stamp.
        if (id.isEmpty()) "" else STAMP_GEN + id
    } catch (_: Exception) { "" }
    private fun storedBuildId(): String {
        val f = File(files, ".nx2a-build"); return if (f.exists()) f.readText().trim() else ""
    }
    private fun storeBuildId() {
        val asset = stampInAssets(); if (asset.isEmpty()) return
        File(files, ".nx2a-build").writeText(asset)
    }

    /** Runs tools/patch_interp.py over each existing binary directory so the ELF
     *  interpreters point at the app's loader, then restores the file modes. */
    override fun patchInterpreters() {
        Log.i(TAG, "python3.13 before patching: ${python.length()} bytes")
        val script = File(tool, "tools/patch_interp.py")
        if (!script.exists()) throw java.io.IOException("The interpreter patch tool is missing")
        // Only directories that exist are patched.
        val dirs = listOf(File(tool, "toolchain"), File(rootfs, "usr/bin"), File(rootfs, "usr/sbin"),
            File(nxHome, "toolchains"), File(tool, "tools/nx_extract")).filter { it.exists() }
        nxHome.mkdirs()
        for (d in dirs) {
            val log = File(nxHome, "patch-${d.name}.log")
            try {
                val exit = ProcessBuilder(listOf(loader.absolutePath, python.absolutePath,
                    script.absolutePath, d.absolutePath, interpPath))
                    .directory(tool).redirectErrorStream(true).redirectOutput(log)
                    .apply { environment().putAll(guestEnv()) }.start().waitFor()
                val lines = log.readText().lines()
                val tail = lines.lastOrNull { it.isNotBlank() }.orEmpty()
                // The first failing directory aborts the whole patch with a generic IOException.
                // The remaining directories and restoreModes are skipped.
                if (exit != 0) throw java.io.IOException("Interpreter patch failed for ${d.name}: exit $exit")
                Log.i(TAG, "patch ${d.absolutePath}: exit $exit $tail")
            } catch (e: Exception) {
                Log.e(TAG, "patch ${d.absolutePath}: ${e.message}")
                throw java.io.IOException("The build tools could not be prepared", e)
            }
            Log.i(TAG, "python3.13 after patching: ${python.length()} bytes")
        }
        // Modes are reapplied once, after every directory has been patched.
        restoreModes()
    }

    /** Runs tools/fix_globalization.py over the .NET install when both are present. */
    private fun fixGlobalization() {
        val script = File(tool, "tools/fix_globalization.py")
        val shared = File(nxHome, "toolchains/dotnet")
        // Without a .NET install, or without the script, this does nothing.
        if (!script.exists() || !shared.isDirectory) return
        try {
            val p = startGuest(listOf(script.absolutePath, shared.absolutePath))
            val out = p.inputStream.bufferedReader().readText(); p.waitFor()
            Log.i(TAG, "globalization: ${out.trim()}")
        } catch (e: Exception) { Log.e(TAG, "globalization: ${e.message}") }
    }

    private fun restoreModes() {
        var restored = 0
        for ((path, mode) in modes) {
            // Every key resolves under the tool directory. For example, "tool/tools/a.py" becomes
            // tool/tools/a.py, and "toolchain/bin/ld" becomes tool/toolchain/bin/ld, matching
            // where copyAssets put them.
            val file = if (path.startsWith("tool/")) File(tool, path.removePrefix("tool/")) else File(tool, path)
            if (!file.exists()) continue
            // A file that is already executable keeps its mode unless the JSON
            // grants owner execute (0100).
            val executable = try { file.canExecute() } catch (_: Exception) { false }
            // 64 is octal 0100. An executable file listed as 420 (0644) is left alone, while 493
            // (0755) is applied.
            if (executable && (mode and 64L) == 0L) continue
            Tar.applyMode(file, mode)
            restored++
        }
        Log.i(TAG, "permissions restored for $restored file(s)")
    }
}
