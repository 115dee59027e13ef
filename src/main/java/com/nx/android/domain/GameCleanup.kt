package com.nx.android.domain

import java.io.File
import java.util.Locale

/**
 * Pure planner for deleting a game: decides which files a deletion takes out,
 * without touching the filesystem itself.
 */
object GameCleanup {

    /** What to delete. */
    enum class Kind { PACK, WORKSPACE, PARTIAL, RUNTIME }

    data class Target(val file: File, val kind: Kind)

    data class Plan(
        val targets: List<Target>,
        val workspaceKnown: Boolean,
        /** A registered pack still reads its content from the workspace. */
        val workspaceInUse: Boolean = false,
    )

    /**
     * The targets for a deletion, from a snapshot the caller gathered:
     *  - [packs] are the pack dirs to remove;
     *  - [titleId] null when the identity is unknown, which makes the
     *    workspace unknown too;
     *  - [runtime] is non-null only when it should be removed as well;
     *  - [partials] are leftover partial files.
     */
    fun plan(
        titleId: String?,
        packs: List<File>,
        workspace: File?,
        partials: List<File>,
        workspaceInUse: Boolean = false,
        runtime: File? = null,
    ): Plan {
        /**
         * Targets keep this order: packs, then the workspace, then partial files, then the
         * runtime.
         */
        val targets = buildList {
            packs.forEach { add(Target(it, Kind.PACK)) }
            if (workspace != null) add(Target(workspace, Kind.WORKSPACE))
            partials.forEach { add(Target(it, Kind.PARTIAL)) }
            if (runtime != null) add(Target(runtime, Kind.RUNTIME))
        }
        /**
         * Only a null title id makes the workspace unknown; a blank one still counts as known,
         * even though workspaceOf returns null for it.
         */
        return Plan(targets, workspaceKnown = titleId != null, workspaceInUse = workspaceInUse)
    }

    /**
     * `<work_root>/<TID>_build`, or null when the title id is null or blank.
     */
    fun workspaceOf(titleId: String?, workRoot: File): File? =
        titleId?.takeIf { it.isNotBlank() }?.let { File(workRoot, "${it.uppercase(Locale.US)}${GameIdentity.WORK_SUFFIX}") }

    /**
     * Whether the pack's RomFS path [romfsAt] lies inside [workspace].
     */
    fun packReadsWorkspace(romfsAt: String, workspace: File?): Boolean {
        // An empty RomFS path never counts as inside the workspace.
        if (romfsAt.isEmpty() || workspace == null) return false
        // Path.startsWith matches whole name elements, so "/w/AB_build2" is not inside
        // "/w/AB_build". Paths are compared as written, not normalized.
        return File(romfsAt).toPath().startsWith(workspace.toPath())
    }

    enum class Outcome {
        DONE,
        BUSY_PORTING,
        BUSY_RUNNING,
        BUSY_MOVING,
        WORKSPACE_IN_USE,
        FAILED,
    }

    /** A deletion's verdict: [failed] names the targets that survived the
     *  delete; [workspaceKnown] mirrors the plan. */
    data class Result(
        val outcome: Outcome,
        val workspaceKnown: Boolean = true,
        val failed: List<File> = emptyList(),
    )

    data class Deleted(
        val failed: List<File>,
        val workspaceKnown: Boolean,
    )
}
