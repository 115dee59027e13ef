package com.nx.android.domain

/**
 * Parses this fork's release tags and compares them. Tags look like:
 *
 *  - `1.0.3-alpha1`  — pre-release
 *  - `1.0.3-beta1`   — pre-release
 *  - `1.0.3-rc1`     — pre-release
 *  - `1.0.3`         — stable
 */
object UpdateVersion {

    /** The releases Atom feed. */
    const val RELEASES_FEED_URL = "https://github.com/example-owner/example-app/releases.atom"

    /** The latest published release. */
    const val RELEASES_LATEST_URL = "https://github.com/example-owner/example-app/releases/latest"

    /** The public repo. */
    const val REPO_URL = "https://github.com/example-owner/example-app"

    // `1.0.3-alpha1`, `1.0.3-beta2`, `v1.0.3-rc1`
    private val TAG = Regex("^v?(\\d+)\\.(\\d+)\\.(\\d+)(?:-([a-z]+)(\\d+))?$", RegexOption.IGNORE_CASE)

    // Legacy scheme: `2.18-android.5` (hyphenated, with a dotted build). Mapped to alpha 1.
    private val LEGACY = Regex("^v?(\\d+)\\.(\\d+)-android(?:\\.\\d+)?$", RegexOption.IGNORE_CASE)

    /** Parse a release tag or version string; null when it isn't one of the forms above. */
    fun parse(text: String): ForkVersion? {
        val s = text.trim()
        TAG.matchEntire(s)?.let {
            // An unknown stage word rejects the whole tag outright, without trying the legacy
            // form.
            val stage = Stage.of(it.groupValues[4]) ?: return null
            return ForkVersion(
                major = it.groupValues[1].toInt(),
                minor = it.groupValues[2].toInt(),
                patch = it.groupValues[3].toInt(),
                stage = stage,
                stageNumber = it.groupValues[5].ifEmpty { null }?.toInt() ?: 0,
            )
        }
        LEGACY.matchEntire(s)?.let {
            // `2.18-android.5` becomes 2.18.0 alpha 1, and the dotted build number is discarded.
            return ForkVersion(it.groupValues[1].toInt(), it.groupValues[2].toInt(), 0, Stage.ALPHA, 1)
        }
        return null
    }

    /** Parse this build's own version name; null when it isn't a recognised form. */
    fun parseOwn(text: String): ForkVersion? = parse(text)

    /** The tag behind a `releases/latest` URL, or null. */
    fun tagFromUrl(url: String): String? {
        val tag = url.trim().trimEnd('/').substringAfterLast('/')
        if (tag.isEmpty()) return null
        // The `v` is dropped only before a digit, so `.../tag/v1.0.3/` gives `1.0.3`.
        val bare = if (tag.length > 1 && tag[0] == 'v' && tag[1].isDigit()) tag.substring(1) else tag
        return bare.takeIf { parse(it) != null }
    }

    /**
     * True when [release] is a newer publication than [mine]. Versions the parser doesn't
     * recognise are never reported as newer.
     */
    fun isNewer(release: String, mine: String): Boolean {
        // If either side fails to parse, the answer is false, never newer.
        val remote = parse(release) ?: return false
        val own = parseOwn(mine) ?: return false
        return remote > own
    }
}
