/*
 * Pure library decisions that take plain values and keep no state, so callers may invoke them in
 * any order. A row's state comes from statusOf, which checks an active port before pack presence.
 * Rows are built from scan maps keyed by title id plus imported entries. Duplicate packs for one
 * id are settled by host, runnability, then a total order over status, modification time, location
 * and name. The remaining functions gate launch, removal and move requests. Only the building
 * check and the pack ordering read the file system, and only for modification times.
 */
package com.nx.android.domain

import java.io.File

/**
 * 图书馆的可判定逻辑——纯输入输出。
 */
object LibraryLogic {
    /** 来源文件名里出现的 title id 是不是就是要移植的 id——不是就拒收。 */
    fun sourceMatchesTitle(candidateName: String, expectedTitleId: String): Boolean {
        // An id found by titleIdIn is rejected only when it differs from the expected one,
        // ignoring case.
        val found = GameIdentity.titleIdIn(candidateName) ?: return true  // 文件名里没有 id 就放行
        return found.equals(expectedTitleId, ignoreCase = true)
    }

    /**
     * 这款游戏在图书馆里该是哪一态——纯函数。
     *
     * 移植进行中且命中这款 → PORTING；有配套包(导入的还须 romfs 在包内) → DONE；否则 NOT_PORTED。
     */
    fun statusOf(entry: GameEntry, portRunning: Boolean, portGameFile: String, workStartedAt: Long): GameStatus {
        // PORTING is checked first, so a game being rebuilt shows as porting even if it already
        // has a pack.
        if (portRunning && building(entry, portGameFile, workStartedAt)) return GameStatus.PORTING
        // Scanned entries need only a pack to be DONE; imported ones also need romfsInside.
        if (entry.pack != null && (!entry.isImported || entry.romfsInside)) return GameStatus.DONE
        return GameStatus.NOT_PORTED
    }

    private fun building(e: GameEntry, portGameFile: String, startedAt: Long): Boolean {
        if (portGameFile.isNotEmpty()) {
            // An exact match on the source path or the pack's absolute path marks this entry as
            // the one being ported.
            if (e.sourcePath == portGameFile || e.pack?.pack?.absolutePath == portGameFile) return true
        }
        val w = e.work ?: return false
        // work 文件在开工之后改过才算在建。
        return startedAt > 0 && w.lastModified() >= startedAt
    }

    /**
     * 把扫盘所见拼成图书馆行——pure。
     *   - packs:   已移植的配套包
     *   - work:    半成品
     *   - sources: 源文件路径
     * 每个 titleId 唯一一行;同时有 pack 和 work 时合成一行。再接上 imported,按 label 排序。
     */
    fun merge(
        packs: Map<String, Ported>,
        work: Map<String, File>,
        sources: Map<String, String>,
        /** 导入的行,跟扫描行一起排序。 */
        imported: List<GameEntry> = emptyList(),
    ): List<GameEntry> {
        val merged = mutableMapOf<String, GameEntry>()
        // Packs go first and absorb the work file and source for the same id, so an id with both
        // becomes one row.
        for ((id, p) in packs) merged[id] = GameEntry(id, p, work[id], sources[id])
        // Work-only ids get a row with no pack; a source whose id has neither pack nor work yields
        // no row.
        for ((id, w) in work) if (id !in merged) merged[id] = GameEntry(id, null, w, sources[id])
        // Imported rows are sorted together with scanned rows by lowercase label, so case does not
        // affect order.
        return (merged.values + imported).sortedBy { it.label.lowercase() }
    }

    /**
     * 两份配套包同 tid 时留谁——纯函数。
     *
     * 先偏好 hasHost 的包 → 再比 runnable → 都相同才用 comparePacks 比。
     *
     * 返回留下的 (pack, internal)。
     */
    fun preferPack(
        current: Ported?, currentInternal: Boolean,
        candidate: Ported, candidateInternal: Boolean,
    ): Pair<Ported, Boolean> {
        // With nothing kept yet, the candidate wins outright.
        val cur = current ?: return candidate to candidateInternal
        val better = when {
            // The branch returns the candidate's own flag: if only the candidate has a host it
            // wins; if only the current pack has one, the current pack stays.
            candidate.hasHost != cur.hasHost -> candidate.hasHost
            candidate.runnable != cur.runnable -> candidate.runnable
            // 只有 candidate 更优才换,相同就留原来的
            comparePacks(candidate, candidateInternal, cur, currentInternal) > 0 -> true
            else -> false
        }
        // Ties keep the current pack, so repeated calls with equal packs do not flip the choice.
        return if (better) candidate to candidateInternal else cur to currentInternal
    }

    // pack 全序:status rank → 修改时间 → internal 优先 → 文件名。
    private fun comparePacks(a: Ported, aInternal: Boolean, b: Ported, bInternal: Boolean): Int {
        (statusRank(a.status) - statusRank(b.status)).let { if (it != 0) return it }
        (a.pack.lastModified() - b.pack.lastModified()).let { if (it != 0L) return if (it > 0) 1 else -1 }
        // Internal wins only after status rank and modification time tie; the file name breaks the
        // last tie.
        if (aInternal != bInternal) return if (aInternal) 1 else -1
        return a.pack.name.compareTo(b.pack.name)
    }

    /**
     * Matching ignores case, e.g. "Playable" gives 3; unknown statuses rank 0, below boots.
     */
    fun statusRank(status: String): Int = when (status.lowercase()) {
        "playable" -> 3; "wip" -> 2; "boots" -> 1; else -> 0
    }

    /**
     * 换包后旧包的去留——纯函数:
     *   1. 旧包没有存档 → 删
     *   2. 旧包有存档,新包也有 → 不动
     *   3. 旧包有存档,新包没有 → 搬走存档再删
     */
    fun olderPackAction(oldHasSaves: Boolean, newHasSaves: Boolean): OlderPackAction = when {
        // Without old saves, the old pack is removed whatever the new pack holds.
        !oldHasSaves -> OlderPackAction.REMOVE
        newHasSaves -> OlderPackAction.KEEP
        else -> OlderPackAction.MOVE_SAVES_AND_REMOVE
    }

    /**
     * 点“启动”时的判定:
     *   - 没在跑 → START
     *   - 正在跑同一款 → RESUME
     *   - 正在跑别的 → REFUSE
     */
    fun launchDecision(running: Boolean, runningTitleId: String, requestedTitleId: String): LaunchDecision = when {
        // Only a running game can block; ids compare ignoring case, so a differently cased id
        // still resumes.
        !running -> LaunchDecision.START
        runningTitleId.equals(requestedTitleId, ignoreCase = true) -> LaunchDecision.RESUME
        else -> LaunchDecision.REFUSE
    }

    /**
     * 删游戏的闸门。返回阻拦的 outcome,放行返 null:
     *   BUSY_PORTING:正在移植这款(命中 gamePath 或 packPath)。
     */
    fun removalBlocked(
        portRunning: Boolean, portGameFile: String,
        gamePath: String?, titleId: String?, packPath: String? = null,
    ): GameCleanup.Outcome? {
        // titleId is not read; blocking needs the port's file to equal the game path or the pack
        // path exactly.
        if (portRunning && (portGameFile == gamePath || portGameFile == packPath))
            return GameCleanup.Outcome.BUSY_PORTING
        return null
    }

    /**
     * 搬游戏的闸门。返回阻拦的 outcome,放行返 null:
     *   BUSY_MOVING:已有搬迁在进行。
     *   BUSY_PORTING:正在移植这款(命中 gamePath 或 packPath)。
     */
    fun moveBlocked(portRunning: Boolean, portGameFile: String, gamePath: String?, titleId: String?, moving: Boolean, packPath: String? = null): GameCleanup.Outcome? {
        // An active move is checked first, so BUSY_MOVING is reported even when the game is also
        // being ported.
        if (moving) return GameCleanup.Outcome.BUSY_MOVING
        if (portRunning && (portGameFile == gamePath || portGameFile == packPath)) return GameCleanup.Outcome.BUSY_PORTING
        return null
    }
}
