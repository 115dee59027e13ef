package com.nx.android.domain

import org.json.JSONArray

/**
 * Pure grouping of the structured rows returned by the doctor check, and
 * the single ready/not-ready chip derived from the aggregate state.
 */
object EnvCheck {
    /** Row left out of [rows]. */
    const val ADB_ROW = "adb"

    /** Row left out of [rows]. */
    const val KEYS_ROW = "prod.keys"

    /** Row-status level the UI colors. */
    enum class Level { OK, HINT, BAD }

    /** Aggregate env state for the single ready/not-ready chip. */
    enum class Chip { CHECKING, READY, HINT, NOT_READY }

    /**
     * fix defaults to empty, the same value passing rows carry.
     */
    data class Row(val name: String, val level: Level, val detail: String, val fix: String = "")

    /**
     * NOT_READY unless both [envReady] and [keysOk] hold. Otherwise READY,
     * demoted to HINT when firmware or profiles are not imported, or when
     * [phantom] is ON or UNKNOWN. A null [phantom] (not probed) does not
     * demote.
     */
    fun chip(
        envReady: Boolean,
        keysOk: Boolean,
        phantom: PhantomCheck.Status? = null,
        firmwareImported: Boolean = true,
        profilesImported: Boolean = true,
    ): Chip {
        val base = when {
            envReady && keysOk -> Chip.READY
            else -> Chip.NOT_READY
        }
        // Demotions only ever lower READY to HINT.
        val required = phantom == PhantomCheck.Status.ON
        val untested = phantom == PhantomCheck.Status.UNKNOWN
        val importedIncomplete = !firmwareImported || !profilesImported
        /**
         * Example: envReady and keysOk true, phantom null, firmware missing gives HINT. If keysOk
         * is false, the result is NOT_READY whatever else holds.
         */
        return if ((required || untested || importedIncomplete) && base == Chip.READY) Chip.HINT else base
    }

    /**
     * Rows from the raw doctor JSON array in order, skipping non-objects,
     * rows without a name and the [KEYS_ROW] and [ADB_ROW] entries. Only
     * failing rows keep their `fix` hint.
     */
    fun rows(json: JSONArray): List<Row> {
        val out = mutableListOf<Row>()
        for (i in 0 until json.length()) {
            val row = json.optJSONObject(i) ?: continue
            val name = row.optString("name")
            if (name.isEmpty()) continue
            if (name == KEYS_ROW || name == ADB_ROW) continue
            // A missing or non-boolean ok reads as false, so the row counts as failing.
            val status = row.optBoolean("ok")
            // A row without a required field counts as required, so its failure is BAD.
            val required = row.optBoolean("required", true)
            val level = when {
                status -> Level.OK
                // A failing check that is not required is only a hint.
                !required -> Level.HINT
                else -> Level.BAD
            }
            val detail = row.optString("detail")
            val fix = if (status) "" else row.optString("fix")
            out += Row(name, level, detail, fix)
        }
        return out
    }
}
