package com.nx.android.domain

/**
 * A version in the tag grammar `vX.Y.Z[-<stage>N]`.
 *  - no suffix = final.
 *  - Ordered by the numeric core first, then by [Stage.rank], then by the
 *    stage number.
 */

/** A numeric version with an optional release stage (unbounded stage number). */
data class ForkVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val stage: Stage = Stage.FINAL,
    val stageNumber: Int = 0,
) : Comparable<ForkVersion> {

    override fun compareTo(other: ForkVersion): Int {
        // Compares major, then minor, then patch, numerically, so 1.10.0 sorts after 1.9.9, unlike
        // plain string order.
        var cmp = compareValuesBy(this, other, ForkVersion::major, ForkVersion::minor, ForkVersion::patch)
        if (cmp != 0) return cmp
        cmp = stage.rank - other.stage.rank
        if (cmp != 0) return cmp
        return stageNumber - other.stageNumber
    }

    /** `1.2.1`, `1.2.1-x03`, `6.0.0-a04` (2-digit zero-padded stage number). */
    override fun toString(): String {
        // A stage number is padded to two digits, so 3 prints as "03"; padStart never truncates,
        // so 123 stays "123". A final version has no suffix.
        val suffix = if (stage == Stage.FINAL) ""
            else "-${stage.name.lowercase()}${stageNumber.toString().padStart(2, '0')}"
        return "$major.$minor.$patch$suffix"
    }
}
