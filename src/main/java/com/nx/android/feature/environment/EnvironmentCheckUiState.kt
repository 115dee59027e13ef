package com.nx.android.feature.environment

import com.nx.android.domain.EnvCheck
import com.nx.android.domain.PhantomCheck
import com.nx.android.domain.ProfilesPackage

/**
 * Defaults describe the state before any probe finishes: CHECKING chip, nothing known, no doctor
 * rows. Check known and phantomKnown before trusting envReady and phantom, because their false and
 * UNKNOWN defaults look like real results.
 */
data class EnvironmentCheckUiState(
    // Environment and key state:
    val envReady: Boolean = false,
    /** Key base dir (empty before resolve). */
    val keysPath: String = "",
    /** Keys present. */
    val keysOk: Boolean = false,
    /** [envReady] resolved; `false` = still probing. */
    val known: Boolean = false,

    val chip: EnvCheck.Chip = EnvCheck.Chip.CHECKING,

    // nx doctor checklist:
    val running: Boolean = false,
    val checked: Boolean = false,
    val rows: List<EnvCheck.Row> = emptyList(),
    val noOutput: Boolean = false,

    // Phantom diagnostic:
    val phantom: PhantomCheck.Status = PhantomCheck.Status.UNKNOWN,
    /** [phantom] resolved; false = probe in flight. */
    val phantomKnown: Boolean = false,

    // Profiles:
    /** Rule entries in the profiles file. */
    val profilesCount: Int = 0,
    /** The profiles source display label. */
    val profilesLabel: String = "",
    /** Installed profiles differ from the bundled copy. */
    val profilesDiffer: Boolean = false,
    /** Profiles import in progress. */
    val importingProfiles: Boolean = false,

    // Profiles package update:
    val packageUpdate: ProfilesPackage.Update = ProfilesPackage.Update.Idle,
)
