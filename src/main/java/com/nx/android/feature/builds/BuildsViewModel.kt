package com.nx.android.feature.builds

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nx.android.appstate.EnvCheckState
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PortState
import com.nx.android.core.storage.AppPaths
import com.nx.android.data.PrefsStore
import com.nx.android.data.ProfilesPack
import com.nx.android.data.porting.BuildSessionRepository
import com.nx.android.domain.BuildOptions
import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameInfo
import com.nx.android.domain.GameInspector
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Builds screen: target selection from [library], the live port from [port], past sessions from
 * [sessions] and profile counts from [envCheck], plus local state (selected build, prepared config,
 * notices) and the game info read for the chosen file ([gameInfo]).
 */
@HiltViewModel
class BuildsViewModel @Inject constructor(
    val library: LibraryState,
    val port: PortState,
    private val sessions: BuildSessionRepository,
    inspector: GameInspector,
    /** supplies the keys used when reading game info */
    private val prefs: PrefsStore,
    /** source of the profile counts */
    private val envCheck: EnvCheckState,
    @ApplicationContext app: Context,
    paths: AppPaths,
) : ViewModel() {
    /** profiles pack, checked for staleness against the current title */
    private val pack = ProfilesPack.of(app, File(paths.nxHome, "profiles"))
    var packStale by mutableStateOf(false)
        private set

    /** number of profiles, from [envCheck] */
    val profilesCount: Int get() = envCheck.profilesCount
    /** number of ported profiles, from [envCheck] */
    val profilesPorted: Int get() = envCheck.profilesPorted

    fun refreshProfiles() = envCheck.refreshProfiles()

    /** selected session id; empty when none is open */
    var selectedBuildId by mutableStateOf("")
        private set

    /** config for the chosen file; `null` until given or applied */
    var preparedConfig by mutableStateOf<GameConfig?>(null)
        private set

    /** game info read for the chosen file */
    internal val gameInfo = GameInfoReader(inspector, viewModelScope)

    /**
     * Shared eagerly, so it tracks the port from construction and starts from a default
     * BuildsUiState.
     */
    val uiState: StateFlow<BuildsUiState> = snapshotFlow {
        BuildsUiState(
            target = library.buildsTarget?.absolutePath,
            phase = port.phase,
            progress = port.progress,
            gameFile = port.gameFile,
            startedAt = port.startedAt,
            stageOf = port.stageOf,
            stages = port.stages,
            stageName = port.stageName,
            stageStep = port.stageStep,
            log = port.log,
            history = port.history,
            running = port.running,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, BuildsUiState())

    /**
     * Bumped with every notice so that the same notice shown twice in a row still counts as a new
     * event, since setting an equal value does not change the state.
     */
    var noticeSeq by mutableStateOf(0)
        private set

    var notice: BuildsNotice? by mutableStateOf(null)
        private set

    init {
        // apply the experimental profile each time the game info is read again
        viewModelScope.launch { snapshotFlow { gameInfo.reads }.collect { applyProfile(gameInfo.info) } }
        // recheck pack staleness on new reads or profile refreshes
        viewModelScope.launch { snapshotFlow { gameInfo.reads to envCheck.profilesRead }.collect { checkPack() } }
        // a file chosen before the tools were unpacked is read again once they are
        viewModelScope.launch {
            snapshotFlow { envCheck.envReady }.collect { ready ->
                val file = library.buildsTarget
                if (ready && file != null && gameInfo.info == null && !gameInfo.reading) gameInfo.read(file, prefs.keys)
            }
        }
    }

    private fun checkPack() {
        // Without game info the staleness check runs against an empty title id.
        val tid = gameInfo.info?.titleId.orEmpty()
        packStale = pack.stale(tid)
    }

    /** Chooses the file to build; `null` clears the target and its game info. */
    fun setTarget(file: File?, config: GameConfig? = null, savedConfigMissing: Boolean = false) {
        // Choosing a new target also closes any open session.
        selectedBuildId = ""
        preparedConfig = config
        preparedConfigWasMissing = savedConfigMissing
        preparing = file != null
        // The target and prepared config are set before the read starts because applyProfile takes
        // both from state when the read completes.
        library.buildsTarget = file
        if (file == null) gameInfo.clear() else gameInfo.read(file, prefs.keys)
    }

    /**
     * Ends the preparing state begun by setTarget.
     */
    fun buildStarted() { preparing = false }

    /** true from choosing a target until the build starts */
    var preparing by mutableStateOf(false)
        private set
    /** whether the saved config was missing when the target was chosen */
    var preparedConfigWasMissing by mutableStateOf(false)
        private set

    fun clearNotice() { notice = null }

    // ── intents ────────────────────────────────────────────────────────────
    fun openBuild(id: String) { selectedBuildId = id }
    fun closeBuild() { selectedBuildId = "" }

    /** log tail for a build: the live log for the running id, else the stored session's tail */
    fun logTail(id: String): List<String> =
        if (id == port.buildId) port.log else sessions.tail(id)

    /**
     * A missing log file or a failed read both give an empty string.
     */
    fun fullLog(id: String): String =
        runCatching { sessions.logFile(id)?.readText() }.getOrNull().orEmpty()

    fun clearLog() = port.clearLog()

    /** applies the experimental option for the read game info to the target's config */
    private fun applyProfile(info: GameInfo?) {
        // The first emission at startup has no info yet and stops here.
        if (info == null) return
        val target = library.buildsTarget ?: return
        // A config given to setTarget takes priority over the one stored in the library.
        val base = preparedConfig ?: library.configOf(target)
        // A null result means the game info needs no experimental option, so nothing is stored and
        // no notice is raised.
        val updated = BuildOptions.withExperimental(base, info) ?: return
        library.setConfig(target, updated)
        // Keeps the prepared config in step with the stored one, so a later read builds on this
        // result.
        preparedConfig = updated
        notice = BuildsNotice.EXPERIMENTAL_AUTO
        noticeSeq++
    }

}
