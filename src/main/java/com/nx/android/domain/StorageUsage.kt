/*
 * Measures how much disk space groups of directory trees use, keeps the same day's results when
 * nothing has changed, and saves results as JSON. scanAndSave drives the work: it clears old
 * numbers, then measures each part with the caller's measureItem (measure fits that shape), using
 * a fresh Acc each time. It then records a fingerprint for each item and publishes every
 * intermediate Snapshot, stamps the time and writes the file. Snapshots are immutable, so
 * withPart, withFingerprint and resetMeasured each return a rebuilt copy. read and parse load what
 * render produced, and parse gives null when the JSON is bad or the schema differs.
 */
package com.nx.android.domain

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

object StorageUsage {
    /**
     * render writes this value and parse requires it, so a stored file with any other schema is
     * discarded.
     */
    const val SCHEMA = "nx2a.usage.v2"
    const val ORPHAN_ID = "orphan"
    // 计量上限：超出后停止深扫，当次结果记为 PARTIAL。
    const val MAX_FILES = 500_000
    /**
     * Wall-clock budget for one measure call, turned into a nanosecond deadline: 20_000 ms becomes
     * 20_000_000_000 ns.
     */
    const val MAX_MILLIS = 20_000L
    const val SCAN_GATE_MS = 400L
    /**
     * The modulo test runs after every entry. So it also fires for directories and skipped entries
     * while the count sits on a multiple, including 0.
     */
    private const val CANCEL_CHECK_EVERY = 512

    /**
     * OUTSIDE parts still add to Item.bytes, but Item.partial ignores them.
     */
    enum class Role { WORKSPACE, PACK, OUTSIDE }
    /**
     * UNKNOWN parts are never reset, measured or fingerprinted. PENDING, RUNNING and FAILED add
     * nothing to the item totals.
     */
    enum class State { PENDING, RUNNING, DONE, PARTIAL, FAILED, UNKNOWN }

    /**
     * Within an item, withPart finds a part by its role and path together.
     */
    data class Part(val role: Role, val path: String, val bytes: Long = 0, val files: Int = 0, val state: State = State.PENDING)

    data class Item(
        val id: String,
        val name: String,
        val icon: String = "",
        val parts: List<Part> = emptyList(),
        val fingerprint: String = "",
    ) {
        /**
         * Only DONE and PARTIAL parts count. For example, DONE 100, PARTIAL 50 and RUNNING 30 give
         * 150.
         */
        val bytes: Long get() = parts.filter { it.state == State.DONE || it.state == State.PARTIAL }.sumOf { it.bytes }
        val files: Int get() = parts.filter { it.state == State.DONE || it.state == State.PARTIAL }.sumOf { it.files }
        /**
         * PENDING and RUNNING do not make an item partial, so an item still being scanned reads as
         * complete until a part finishes badly.
         */
        val partial: Boolean get() = parts.any { it.role != Role.OUTSIDE && (it.state == State.PARTIAL || it.state == State.UNKNOWN || it.state == State.FAILED) }
        val outside: Boolean get() = parts.any { it.role == Role.OUTSIDE }
    }

    /**
     * scannedAt is epoch milliseconds, and 0 means never scanned. interrupted is set by a
     * cancelled scan and blocks reuse of the results.
     */
    data class Snapshot(
        val items: List<Item> = emptyList(),
        val scannedAt: Long = 0L,
        val scanning: Boolean = false,
        val interrupted: Boolean = false,
    )

    /**
     * Mutable counters that measure adds to. scanAndSave reads them even after a cancellation, so
     * counts gathered so far survive.
     */
    class Acc {
        var bytes: Long = 0L
        var files: Int = 0
    }

    /**
     * 深扫单个目录树。
     * - 目录不存在返回 DONE；碰到上限停扫或有条目读取失败返回 PARTIAL；根不可访问返回 FAILED。
     * - 符号链接仅计入自身大小，永不跟随。
     * - 协作式取消：每个目录及每 [CANCEL_CHECK_EVERY] 个文件做一次 `ensureActive`。
     */
    suspend fun measure(
        dir: File,
        acc: Acc,
        maxFiles: Int = MAX_FILES,
        maxMillis: Long = MAX_MILLIS,
    ): State {
        // A missing directory adds nothing and is not an error, so a part that has vanished reads
        // as zero bytes.
        if (!dir.exists()) return State.DONE
        val root = try { dir.toPath() } catch (e: Exception) { return State.FAILED }
        val deadline = System.nanoTime() + maxMillis * 1_000_000L
        // An explicit stack gives depth-first traversal, so a deep tree cannot overflow the call
        // stack.
        val stack = ArrayDeque<Path>().apply { addLast(root) }
        var truncated = false
        var anyError = false
        outer@ while (stack.isNotEmpty() && !truncated) {
            coroutineContext.ensureActive()
            val current = stack.removeLast()
            // 立即读出目录条目：`toList` 之后立刻关闭流，不把目录流句柄留到遍历子项时。
            val children = try {
                Files.newDirectoryStream(current).use { it.toList() }
            } catch (e: IOException) {
                // Only an unreadable root gives FAILED. Unreadable nested directories are skipped
                // and degrade the result to PARTIAL.
                if (current == root) return State.FAILED
                anyError = true
                continue
            }
            for (entry in children) {
                // The limits are checked before each entry. The file cap compares against the
                // whole Acc, so counts already in it before the call count toward maxFiles.
                if (acc.files >= maxFiles || System.nanoTime() >= deadline) {
                    truncated = true
                    break@outer
                }
                // 用 BasicFileAttributes 一次读，NOFOLLOW_LINKS 避免 symlink 跟随；
                // 失败的目录项记入 anyError（结果为 PARTIAL，但不中断整体）。
                val attrs = try {
                    Files.readAttributes(entry, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                } catch (e: IOException) {
                    anyError = true
                    continue
                }
                when {
                    // Directories are queued but add neither bytes nor files themselves.
                    attrs.isDirectory -> stack.addLast(entry)
                    attrs.isRegularFile -> {
                        acc.bytes += attrs.size()
                        acc.files++
                    }
                    // symlink：仅计入自身大小，不展开
                    attrs.isSymbolicLink -> {
                        acc.bytes += attrs.size()
                        acc.files++
                    }
                    else -> { /* device/fifo/socket 跳过，不增字节 */ }
                }
                if (acc.files % CANCEL_CHECK_EVERY == 0) coroutineContext.ensureActive()
            }
        }
        // Both flags are checked here, so hitting the cap with no read errors still yields
        // PARTIAL.
        return if (anyError || truncated) State.PARTIAL else State.DONE
    }

    /** 目录指纹：按名排序后的一级子项名序串（目录以 `/;` 结尾，文件以 `;` 结尾）；子项被删/增会改变它。 */
    fun fingerprintOf(dir: File): String {
        // listFiles gives null for a non-directory or an I/O error, so both cases, like an empty
        // directory, yield "".
        val children = dir.listFiles() ?: return ""
        val sb = StringBuilder()
        // Sorting makes the result independent of listing order. A directory "a" and a file "b"
        // give "a/;b;".
        for (child in children.sortedBy { it.name }) {
            sb.append(child.name).append(if (child.isDirectory) "/;" else ";")
        }
        return sb.toString()
    }

    /** `at` 是否落在系统时区的今天；非正值恒为 false。 */
    fun isToday(at: Long): Boolean {
        // Both instants use the same zone, so the test compares calendar dates, not 24-hour spans.
        if (at <= 0L) return false
        val zone = ZoneId.systemDefault()
        return Instant.ofEpochMilli(at).atZone(zone).toLocalDate() ==
            Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate()
    }

    /**
     * 单项指纹：把 item 名下所有非 UNKNOWN 部分按 `role:path=fingerprintOf|` 串起来。
     * 任意部分的一级子项集合变了，指纹就变，从而拒绝复用。
     */
    suspend fun itemFingerprint(item: Item, fingerprintOf: suspend (File) -> String): String {
        val sb = StringBuilder()
        for (p in item.parts) {
            // Skipping UNKNOWN here matches the skip in fingerprintMatches, so both sides cover
            // the same parts.
            if (p.state == State.UNKNOWN) continue
            sb.append(p.role.name).append(':').append(p.path).append('=').append(fingerprintOf(File(p.path))).append('|')
        }
        return sb.toString()
    }

    /**
     * Each token's key is everything before its first '=', for example "PACK:/x". Tokens that have
     * no '=', or that start with one, are dropped.
     */
    private fun parseFingerprint(fp: String): Map<String, String> {
        val map = HashMap<String, String>()
        for (tok in fp.split('|')) {
            if (tok.isEmpty()) continue
            val eq = tok.indexOf('=')
            if (eq > 0) map[tok.substring(0, eq)] = tok.substring(eq + 1)
        }
        return map
    }

    /** 一致当且仅当：stored 非空，且对所有非 UNKNOWN part，包含 `role:path=currentFp` 的映射。 */
    suspend fun fingerprintMatches(item: Item, stored: String, fingerprintOf: suspend (File) -> String): Boolean {
        if (stored.isEmpty()) return false
        val map = parseFingerprint(stored)
        for (p in item.parts) {
            if (p.state == State.UNKNOWN) continue
            val key = "${p.role.name}:${p.path}"
            // A part missing from the stored map fails the match, while stored keys for parts that
            // no longer exist are ignored.
            val expected = map[key] ?: return false
            if (expected != fingerprintOf(File(p.path))) return false
        }
        return true
    }

    /**
     * 扫描全部部分并写入 [target]。复用条件 = 非 force + 非中断 + 当日已扫 + 全无 PENDING 部分 +
     * fingerprintMatches，满足时直接返回原 snapshot。取消时把已测值落为 `PARTIAL`、
     * 发布 interrupted snapshot 并重抛。
     */
    suspend fun scanAndSave(
        snapshot: Snapshot,
        target: File,
        force: Boolean = false,
        publish: (Snapshot) -> Unit = {},
        fingerprintOf: suspend (File) -> String = { StorageUsage.fingerprintOf(it) },
        measureItem: suspend (File, Acc) -> State,
    ): Snapshot {
        var current = snapshot
        // Reuse needs a same-day, non-interrupted scan. A scan stamped yesterday, or force = true,
        // always measures again.
        if (!force && !snapshot.interrupted && snapshot.scannedAt > 0 && isToday(snapshot.scannedAt)) {
            // all is true on an empty item list, so a snapshot with no items is returned as is.
            val allOk = snapshot.items.all { item ->
                item.parts.none { it.state == State.PENDING } && fingerprintMatches(item, item.fingerprint, fingerprintOf)
            }
            if (allOk) return snapshot
        }
        // Old numbers are cleared before the first publish, so observers never mix stale and fresh
        // values. A new scan is no longer the interrupted one.
        current = resetMeasured(snapshot).copy(scanning = true, interrupted = false)
        publish(current)
        try {
            for (item in current.items) {
                for (part in item.parts) {
                    // UNKNOWN 部分不测量。
                    if (part.state == State.UNKNOWN) continue
                    // RUNNING is published before measuring so observers can show which part is in
                    // progress.
                    current = withPart(current, item.id, part.role, part.path) { it.copy(state = State.RUNNING) }
                    publish(current)
                    // A fresh Acc per part keeps parts from adding to each other's totals and
                    // applies the file cap to each part separately.
                    val acc = Acc()
                    val state = try {
                        measureItem(File(part.path), acc)
                    } catch (ce: CancellationException) {
                        current = withPart(current, item.id, part.role, part.path) {
                            it.copy(bytes = acc.bytes, files = acc.files, state = State.PARTIAL)
                        }
                        publish(current)
                        throw ce
                    }
                    current = withPart(current, item.id, part.role, part.path) {
                        it.copy(bytes = acc.bytes, files = acc.files, state = state)
                    }
                    publish(current)
                }
                // The fingerprint is taken after the item's parts are measured, so it reflects the
                // children present at the end.
                val fp = itemFingerprint(item, fingerprintOf)
                current = withFingerprint(current, item.id, fp)
                publish(current)
            }
            // The time is stamped and the file written only when every item has finished.
            // Cancelled or failed scans never reach write.
            current = current.copy(scannedAt = System.currentTimeMillis(), scanning = false)
            publish(current)
            write(target, current)
            return current
        } catch (ce: CancellationException) {
            // 取消时复位 scanning、标记 interrupted 并发布后重抛。
            publish(current.copy(scanning = false, interrupted = true))
            throw ce
        } catch (e: Exception) {
            publish(current.copy(scanning = false))
            throw e
        }
    }

    /**
     * Parts outside the given item, and any with a different role or path, are kept unchanged.
     */
    private fun withPart(snapshot: Snapshot, itemId: String, role: Role, path: String, transform: (Part) -> Part): Snapshot {
        val items = snapshot.items.map { item ->
            if (item.id != itemId) return@map item
            item.copy(parts = item.parts.map { if (it.role == role && it.path == path) transform(it) else it })
        }
        return snapshot.copy(items = items)
    }

    /** 非 UNKNOWN 部分清零并置为 PENDING。 */
    private fun resetMeasured(snapshot: Snapshot): Snapshot {
        // Fingerprints are left as they are. Because the reset sets parts to PENDING, a reset
        // snapshot cannot pass the reuse check until the parts are measured again.
        val items = snapshot.items.map { item ->
            item.copy(parts = item.parts.map { part ->
                if (part.state == State.UNKNOWN) part else part.copy(bytes = 0, files = 0, state = State.PENDING)
            })
        }
        return snapshot.copy(items = items)
    }

    private fun withFingerprint(snapshot: Snapshot, itemId: String, fingerprint: String): Snapshot {
        val items = snapshot.items.map { if (it.id == itemId) it.copy(fingerprint = fingerprint) else it }
        return snapshot.copy(items = items)
    }

    /**
     * scannedAt is stored under "measuredAt". scanning and interrupted are not written, so parse
     * always restores them as false.
     */
    fun render(snapshot: Snapshot): String {
        val root = JSONObject()
        root.put("schema", SCHEMA)
        root.put("measuredAt", snapshot.scannedAt)
        val itemsArray = JSONArray()
        for (item in snapshot.items) {
            val parts = JSONArray()
            for (p in item.parts) {
                parts.put(JSONObject().put("role", p.role.name).put("path", p.path).put("bytes", p.bytes).put("files", p.files).put("state", p.state.name))
            }
            itemsArray.put(JSONObject().put("id", item.id).put("name", item.name).put("icon", item.icon).put("fp", item.fingerprint).put("parts", parts))
        }
        root.put("items", itemsArray)
        return root.toString()
    }

    fun parse(text: String): Snapshot? {
        try {
            val root = JSONObject(text)
            if (root.optString("schema") != SCHEMA) return null
            val items = mutableListOf<Item>()
            val itemsArray = root.optJSONArray("items") ?: JSONArray()
            for (i in 0 until itemsArray.length()) {
                val itemObject = itemsArray.optJSONObject(i) ?: continue
                // Items without an id are dropped, since withPart and withFingerprint find items
                // by id.
                val id = itemObject.optString("id").takeIf(String::isNotEmpty) ?: continue
                val parts = mutableListOf<Part>()
                val partsArray = itemObject.optJSONArray("parts") ?: JSONArray()
                for (j in 0 until partsArray.length()) {
                    val partObject = partsArray.optJSONObject(j) ?: continue
                    // An unrecognised role falls back to PACK and an unrecognised state to DONE,
                    // so the part still counts toward the totals.
                    val role = runCatching { Role.valueOf(partObject.optString("role")) }.getOrDefault(Role.PACK)
                    val path = partObject.optString("path")
                    val bytes = partObject.optLong("bytes")
                    val files = partObject.optInt("files")
                    val state = runCatching { State.valueOf(partObject.optString("state")) }.getOrDefault(State.DONE)
                    parts.add(Part(role, path, bytes, files, state))
                }
                // An empty name is replaced by the id.
                items.add(Item(id, itemObject.optString("name").ifEmpty { id }, itemObject.optString("icon"), parts, itemObject.optString("fp")))
            }
            return Snapshot(items, root.optLong("measuredAt"), false, false)
        } catch (e: Exception) {
            return null
        }
    }

    fun write(target: File, snapshot: Snapshot) {
        // Write failures are swallowed, so a scan that cannot be saved still returns its results.
        runCatching { target.writeText(render(snapshot)) }
    }

    /** 缺失/非法文件返回 null。 */
    fun read(target: File): Snapshot? {
        // Missing files, non-files and read errors all give null, as does anything parse rejects.
        if (!target.isFile) return null
        val text = runCatching { target.readText() }.getOrNull() ?: return null
        return parse(text)
    }
}
