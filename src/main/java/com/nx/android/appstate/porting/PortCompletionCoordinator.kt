package com.nx.android.appstate.porting

import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PortState
import com.nx.android.data.PrefsStore
import com.nx.android.domain.porting.PortCompletion
import com.nx.android.domain.porting.PortCompletionLedger
import com.nx.android.domain.porting.PortCompletionProcessor
import com.nx.android.domain.porting.PortPhase
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Applies terminal port records through [PortCompletionProcessor], bridging
 * their outcome to [LibraryState] and keeping the completion ledger in prefs.
 */
@Singleton
class PortCompletionCoordinator @Inject constructor(
    private val library: LibraryState,
    private val prefs: PrefsStore,
) {
    /**
     * The completion ledger, seeded from the non-empty ids stored under the
     * "port.completed" prefs entry, so completions survive a process death.
     */
    private val completed = PortCompletionLedger(buildList {
        // Only the values are read back. The index keys that complete writes carry no meaning on
        // load.
        val json = prefs.json("port.completed")
        json.keys().forEach { k ->
            val id = json.optString(k)
            // Empty ids are dropped, so the seeded ledger holds only non-empty ids.
            if (id.isNotEmpty()) add(id)
        }
    })

    /**
     * The processor shares this same ledger, so the snapshot taken after complete reflects what
     * the processor recorded.
     */
    private val processor = PortCompletionProcessor(completed)

    /**
     * Applies a terminal [record]. The processor decides whether the side
     * effect runs; the lambda notes a done port to [LibraryState] and marks
     * failed, cancelled or interrupted ports as failed. Legacy records carry
     * no id. Afterwards the ledger is written back to prefs.
     */
    @Synchronized
    fun complete(record: PortState.Record) {
        // A legacy record always gets an empty id, never its stored one.
        val completion = PortCompletion(
            game = record.game,
            phase = record.phase,
            output = record.out,
            startedAt = record.startedAt,
            id = (if (record.legacy) null else record.id).orEmpty(),
        )
        // The ledger is written back whether or not the processor runs this lambda.
        processor.complete(completion) {
            // Any phase not listed here makes no library change.
            when (record.phase) {
                PortPhase.DONE -> library.noteDone(record.game, record.out)
                PortPhase.FAILED, PortPhase.CANCELLED, PortPhase.INTERRUPTED ->
                    library.noteFailed(record.game)
                else -> {}
            }
        }
        // persist the ledger's ids, keyed by their index
        prefs.putJson(
            "port.completed",
            JSONObject().apply {
                // The whole entry is rewritten from the snapshot; e.g. ids [a, b] become
                // {"0":"a","1":"b"}.
                completed.snapshot().forEachIndexed { i, id -> put(i.toString(), id) }
            },
        )
    }

}
