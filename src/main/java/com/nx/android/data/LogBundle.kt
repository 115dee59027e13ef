/*
 * Collects diagnostic data into a single zip file under the out directory and returns that file,
 * or null when there is nothing to pack or writing fails. Both build overloads end in pack, which
 * writes the short text entries first and then the file entries through put; put copies only the
 * tail of any file that is larger than its size limit. deviceText, memoryText and cpuText build
 * the device text from Build, the system services and /proc. The entry names and the size limit
 * for each file are decided in build, gameBundle and stageLogs before anything is written.
 */
package com.nx.android.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 把診斷用的東西打包成一個 zip：主 log、各 stage 的 log、build log、port 狀態和手機資料。
 * 每個檔都有大小上限，超過的話只留最後的部分。
 */

object LogBundle {

    /**
     * Seven days in milliseconds, which is 604,800,000.
     */
    private const val KEEP_MILLIS = 7L * 24 * 3600 * 1000

    /** 主 log 超過這個只留最後的部分 */
    const val MAIN_LIMIT = 4L * 1024 * 1024
    /**
     * Limit for each stage log and each build log, 1 MiB.
     */
    const val STAGE_LIMIT = 1L * 1024 * 1024

    /** 用 context 取得手機資料、版本和 port 狀態檔，再打包 */
    fun build(context: Context, work: File, buildLogs: List<Pair<String, File>>,
              out: File, tag: String = ""): File? =
        build(deviceText(context), AppVersion.of(context), work, buildLogs, out, tag,
            File(context.filesDir, "nx2a/port_exit.txt"))

    /** 全部 log 都沒有東西、或打包失敗時回傳 null */
    fun build(device: String, version: String, work: File,
              buildLogs: List<Pair<String, File>>, out: File, tag: String = "",
              portStatus: File? = null): File? {
        val stages = stageLogs(work)
        val main = AppLog.logFile()?.takeIf { it.isFile && it.length() > 0 }
        // Only the log files count toward this check; device or port text alone is not enough.
        // Returning here means out is neither created nor cleaned.
        if (stages.isEmpty() && buildLogs.isEmpty() && main == null) return null
        out.mkdirs()
        // 刪掉超過 KEEP_MILLIS 的舊檔
        out.listFiles()?.forEach { f ->
            if (f.isFile && f.lastModified() < System.currentTimeMillis() - KEEP_MILLIS) f.delete()
        }
        // Each entry holds the zip entry name, the source file and its byte limit. The list order
        // is the order of entries in the zip.
        val files = mutableListOf<Triple<String, File, Long>>()
        main?.let { files += Triple("log.txt", it, MAIN_LIMIT) }
        stages.forEach { files += Triple(it.first, it.second, STAGE_LIMIT) }
        buildLogs.forEach { (n, f) -> files += Triple("builds/$n", f, STAGE_LIMIT) }
        val texts = mutableListOf("device.txt" to device)
        val portTxt = portStatus
            ?.takeIf { it.isFile && it.length() > 0 }
        portTxt?.let { f -> texts += "port.txt" to f.readText() }
        return pack(out, fileName(version, tag), texts, files)
    }

    /** 把一場遊戲的 log 跟手機資料、遊戲資料打包 */
    fun gameBundle(device: String, game: String, logs: List<Pair<String, File>>,
                   out: File, name: String): File? {
        // Returns null before touching out, so an empty game leaves no zip behind.
        if (logs.isEmpty()) return null
        return pack(out, name,
            listOf("device.txt" to device, "game.txt" to game),
            logs.map { Triple(it.first, it.second, MAIN_LIMIT) })
    }

    private fun pack(out: File, name: String, texts: List<Pair<String, String>>,
                     files: List<Triple<String, File, Long>>): File? {
        out.mkdirs()
        val zip = File(out, name)
        return try {
            // use closes the stream, which writes the zip directory. Any exception, including
            // ZipOutputStream rejecting a duplicate entry name, deletes the partial zip and
            // returns null.
            ZipOutputStream(zip.outputStream().buffered()).use { zos ->
                texts.forEach { (n, text) -> putText(zos, n, text) }
                files.forEach { (n, f, limit) -> put(zos, n, f, limit) }
            }
            zip
        } catch (e: Exception) { zip.delete(); null }
    }

    private fun fileName(version: String, tag: String): String {
        // A blank version becomes "unknown", and every character outside letters, digits, '.', '_'
        // and '-' becomes '_'. For example, "1.2 beta" becomes "1.2_beta".
        val v = version.ifBlank { "unknown" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // An empty tag adds nothing. A tag of "crash" gives
        // "nx2android-log-crash-<version>-<yyyyMMdd-HHmmss>.zip".
        val t = tag.replace(Regex("[^A-Za-z0-9._-]"), "_").takeIf { it.isNotBlank() }
            ?.let { "-$it" } ?: ""
        return "nx2android-log$t-$v-$ts.zip"
    }

    /** 手機與 app 的資料，一行一項，空的項目略過 */
    fun deviceText(context: Context): String = buildString {
        // A null or blank value drops its whole line, so a field the device lacks simply does not
        // appear.
        fun line(k: String, v: String?) { if (!v.isNullOrBlank()) append(k).append(": ").append(v).append('\n') }
        line("phone", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        line("manufacturer", Build.MANUFACTURER)
        line("model", Build.MODEL)
        line("brand", Build.BRAND)
        line("product", Build.PRODUCT)
        line("device", Build.DEVICE)
        line("board", Build.BOARD)
        line("hardware", Build.HARDWARE)
        // Build.SOC_MODEL exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31) line("soc", Build.SOC_MODEL)
        line("abis", Build.SUPPORTED_ABIS.joinToString(", "))
        line("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        line("kernel", System.getProperty("os.version"))
        line("locale", java.util.Locale.getDefault().toString())
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { am ->
            val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            // totalMem and availMem are in bytes. Dividing by 1,048,576 gives whole MB, so
            // 8,000,000,000 bytes shows as 7629 MB.
            line("ram", "${mi.totalMem / (1024 * 1024)} MB total, ${mi.availMem / (1024 * 1024)} MB available")
        }
        context.resources.displayMetrics.let {
            line("screen", "${it.widthPixels}x${it.heightPixels} @${it.densityDpi}dpi")
        }
        line("app", context.packageName)
        val pi = try { context.packageManager.getPackageInfo(context.packageName, 0) } catch (e: Exception) { null }
        if (pi != null) {
            val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            line("version", "${pi.versionName} (versionCode $code)" )
        } else line("version", AppVersion.of(context))
        // getInstallSourceInfo needs API 30. Below that, or on error, the value is null and the
        // line is skipped.
        val installer = if (Build.VERSION.SDK_INT >= 30) try {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } catch (e: Exception) { null } else null
        line("installed from", installer)
        // 附上記憶體和相關行程的資料
        memoryText().takeIf { it.isNotBlank() }?.let { append(it) }
    }

    /**
     * 從 /proc 讀系統記憶體，以及 NX 相關行程（nx.android、python3.13、dmhost、shader_split）
     * 的 VmRSS、CPU 時間和 cmdline。讀不到的項目就略過。
     */
    fun memoryText(): String = buildString {
        fun row(k: String, v: String?) { if (!v.isNullOrBlank()) append(k).append(": ").append(v).append('\n') }
        try {
            val mem = java.io.File("/proc/meminfo").readText()
            // A /proc/meminfo line such as "MemTotal:  8000000 kB" becomes the row "MemTotal:
            // 8000000 kB". A key that is missing yields null and no row.
            listOf("MemTotal", "MemAvailable", "SwapTotal", "SwapFree").forEach { key ->
                row(key, mem.lines().firstOrNull { it.startsWith("$key:") }
                    ?.substringAfter(":")?.trim()?.substringBefore(" kB")?.trim()?.let { "$it kB" })
            }
        } catch (e: Exception) { /* 讀不到就略過 */ }
        // Only the numeric directories in /proc are process IDs.
        java.io.File("/proc").listFiles().orEmpty().forEach { dir ->
            if (!dir.name.all { it.isDigit() }) return@forEach
            try {
                // The arguments in cmdline are separated by NUL bytes, so they are joined with
                // spaces here.
                val cmd = java.io.File(dir, "cmdline").readText().replace('\u0000', ' ').trim()
                if (listOf("nx.android", "python3.13", "dmhost", "shader_split").none { cmd.contains(it) })
                    return@forEach
                val rss = java.io.File(dir, "status").readLines()
                    .firstOrNull { it.startsWith("VmRSS:") }?.trim() ?: ""
                // The value contains a newline, so the command line appears on its own line under
                // the RSS and CPU row.
                row("pid ${dir.name}", "$rss  ${cpuText(dir)}\n$cmd")
            } catch (e: Exception) { /* 行程可能已經結束 */ }
        }
    }

    /** 行程到目前為止用掉的 CPU 時間，以及已經執行多久（秒） */
    private fun cpuText(dir: java.io.File): String = try {
        // stat 是 "pid (comm) state ..."，comm 可能含空白，所以從最後一個 ')' 之後切
        val f = java.io.File(dir, "stat").readText().substringAfterLast(')').trim().split(Regex("\\s+"))
        // ')' 之後第 11/12 項是 utime/stime，第 19 項是 starttime，單位是 clock tick（這裡當作每秒 100）
        val ticks = f[11].toLong() + f[12].toLong()
        // Uptime in seconds minus the start time in assumed 100 Hz ticks. For example, 5000 s of
        // uptime with a starttime of 200000 ticks gives 3000 s old.
        val ageSec = android.os.SystemClock.elapsedRealtime() / 1000.0 - f[19].toLong() / 100.0
        "cpu ${"%.1f".format(ticks / 100.0)} s, ${"%.0f".format(ageSec)} s old"
    } catch (e: Exception) { "" }

    /** work 底下每個 stage 資料夾裡 logs/ 的非空檔案，名稱加上 "stage-logs/<stage>/"，都依名稱排序 */
    private fun stageLogs(work: File): List<Pair<String, File>> {
        val out = mutableListOf<Pair<String, File>>()
        // Directories are sorted by name, and files within each directory are sorted too, so the
        // entry order is stable. A stage with no logs folder, or one that cannot be read, is
        // skipped.
        work.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }?.forEach { d ->
            val logs = java.io.File(d, "logs").listFiles()
                ?.filter { it.isFile && it.length() > 0 }?.sortedBy { it.name } ?: return@forEach
            logs.forEach { out += "stage-logs/${d.name}/${it.name}" to it }
        }
        return out
    }

    private fun putText(zos: ZipOutputStream, name: String, text: String) {
        zos.putNextEntry(ZipEntry(name))
        // Kotlin's toByteArray encodes the text as UTF-8.
        zos.write(text.toByteArray())
        zos.closeEntry()
    }

    /** 寫入一個檔；超過 limit 只留最後 limit bytes，並在後面註明切掉了多少 */
    private fun put(zos: ZipOutputStream, name: String, file: File, limit: Long) {
        // A missing source file adds no entry at all.
        if (!file.isFile) return
        val size = file.length()
        zos.putNextEntry(ZipEntry(name))
        if (size <= limit) {
            file.inputStream().use { it.copyTo(zos) }
        } else {
            // For a 5 MiB file with the 4 MiB main limit, skip is 1,048,576, and the last
            // 4,194,304 bytes are kept.
            val skip = size - limit
            java.io.RandomAccessFile(file, "r").use { raf ->
                raf.seek(skip)
                val buf = ByteArray(64 * 1024)
                var left = limit
                while (left > 0) {
                    // Each read is capped at the smaller of the buffer size and the bytes still
                    // wanted. A read of zero or less stops the copy early if the file came up
                    // short.
                    val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n <= 0) break
                    zos.write(buf, 0, n)
                    left -= n
                }
            }
            // The note is written after the kept tail, inside the same entry.
            zos.write("\n... ($size bytes, the first $skip are cut off)\n".toByteArray())
        }
        zos.closeEntry()
    }
}
