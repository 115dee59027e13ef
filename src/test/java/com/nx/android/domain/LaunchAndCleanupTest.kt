package com.nx.android.domain

import com.nx.android.domain.GameCleanup.Kind
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchAndCleanupTest {
    @Test
    fun launchStartsWhenIdleResumesTheSameTitleAndRefusesAnother() {
        assertEquals(LaunchDecision.START, LibraryLogic.launchDecision(false, "0100ABCD00010000", "0100ABCD00020000"))
        assertEquals(LaunchDecision.RESUME, LibraryLogic.launchDecision(true, "0100ABCD00010000", "0100abcd00010000"))
        assertEquals(LaunchDecision.REFUSE, LibraryLogic.launchDecision(true, "0100ABCD00010000", "0100ABCD00020000"))
    }

    @Test
    fun cleanupPlanOrdersTargetsAndKnowsTheWorkspaceOnlyWithATitle() {
        val work = File("/files/work")
        val workspace = GameCleanup.workspaceOf("0100abcd00010000", work)
        assertEquals(File(work, "0100ABCD00010000_build"), workspace)
        val plan = GameCleanup.plan(
            titleId = "0100ABCD00010000",
            packs = listOf(File("/files/ports/alpha-data")),
            workspace = workspace,
            partials = listOf(File("/files/ports/beta-data.partial")),
            runtime = File("/files/runtimes/0100abcd00010000"),
        )
        assertEquals(listOf(Kind.PACK, Kind.WORKSPACE, Kind.PARTIAL, Kind.RUNTIME), plan.targets.map { it.kind })
        assertTrue(plan.workspaceKnown)

        val unknown = GameCleanup.plan(null, emptyList(), GameCleanup.workspaceOf(null, work), emptyList())
        assertTrue(unknown.targets.isEmpty())
        assertFalse(unknown.workspaceKnown)

        // A pack whose RomFS lives in the workspace keeps the workspace in use; a sibling folder doesn't.
        assertTrue(GameCleanup.packReadsWorkspace("$workspace/romfs", workspace))
        assertFalse(GameCleanup.packReadsWorkspace("${workspace}2/romfs", workspace))
    }
}
