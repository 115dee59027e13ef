package com.nx.android.appstate

import android.content.Context
import com.nx.android.data.Player
import com.nx.android.data.PrefsStore
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Player *identity* — which title was last launched — with persistence. Loads/saves via
 * [IdentityStore] (real: [PrefsIdentityStore]).
 */
@Singleton
class PlayerState(private val identity: IdentityStore) {

    /**
     * Injection wires in prefs-backed storage. The primary constructor accepts any IdentityStore.
     */
    @Inject constructor(prefs: PrefsStore) : this(PrefsIdentityStore(prefs))

    /** Whether the play process is alive. */
    fun processAlive(context: Context): Boolean = Player.playProcessAlive(context)

    /** Remembers the launched title. */
    fun markLaunched(titleId: String, name: String) { identity.save(titleId, name) }

    fun currentTitleId(): String? = identity.loadTitleId()
    fun currentName(): String? = identity.loadName()
}
