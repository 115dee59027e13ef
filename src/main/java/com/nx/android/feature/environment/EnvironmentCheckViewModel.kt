/*
 * Exposes the environment-check state held in the injected EnvCheckState to the UI as one
 * StateFlow, and forwards user actions to that same object. Refresh, doctor runs, Phantom refresh,
 * profile updates and cancelling a package update all go straight to EnvCheckState. Their effects
 * reach the UI only when they change the snapshot state that uiState reads. The checks object is
 * public, so callers can also reach it directly.
 */
package com.nx.android.feature.environment

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nx.android.appstate.EnvCheckState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * 应用监测页 VM：把 [EnvCheckState] 的检测状态桥接给 Compose。
 *
 * [uiState] 用 [snapshotFlow] 跟随 [EnvCheckState] 内部快照可观察状态，任一字段写入都会重读并回传新
 * [EnvironmentCheckUiState]。用 WhileSubscribed：最后一个订阅者离开 5s 后停止收集，避免后台空转。
 */
@HiltViewModel
class EnvironmentCheckViewModel @Inject constructor(
    val checks: EnvCheckState,
) : ViewModel() {

    // 映射：只从 [EnvCheckState] 读，不写；状态写入时整段重算一份 UI state。
    val uiState: StateFlow<EnvironmentCheckUiState> =
        snapshotFlow {
            // Every field is read inside the snapshotFlow block, so each one is tracked; a field
            // added to the UI state but not read here would never trigger an emission. A new value
            // is emitted only when it is not equal to the previous one, and collectors see the
            // default EnvironmentCheckUiState() until the first read.
            EnvironmentCheckUiState(
                envReady = checks.envReady,
                keysPath = checks.keysPath,
                keysOk = checks.keysOk,
                known = checks.known,
                chip = checks.chip,
                running = checks.running,
                checked = checks.checked,
                rows = checks.rows,
                noOutput = checks.noOutput,
                phantom = checks.phantom,
                phantomKnown = checks.phantomKnown,
                profilesCount = checks.profilesCount,
                profilesLabel = checks.profilesLabel,
                profilesDiffer = checks.profilesDiffer,
                importingProfiles = checks.importingProfiles,
                packageUpdate = checks.packageUpdate,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EnvironmentCheckUiState())

    /** 重新执行环境检测。 */
    fun refresh() {
        // Each action only delegates, and the ViewModel keeps no state of its own.
        checks.refresh()
    }

    /** 运行体检（doctor）；结果保存在 [EnvCheckState] 中。 */
    fun runDoctor() {
        checks.runDoctor()
    }

    /** 刷新 Phantom 状态。 */
    fun refreshPhantom() {
        checks.refreshPhantom()
    }

    /**
     * 更新 profiles。
     * @param onDone 完成回调，参数为执行结果。
     */
    fun updateProfiles(onDone: (Boolean) -> Unit) {
        checks.updateProfiles(onDone)
    }

    /** 取消进行中的安装包更新。 */
    fun cancelPackageUpdate() {
        checks.cancelPackageUpdate()
    }
}
