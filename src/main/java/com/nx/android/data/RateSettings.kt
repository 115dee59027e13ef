package com.nx.android.data

/** Persists the frame-rate pin per title. */
class RateSettings(private val prefs: PrefsStore, private val titleId: String) {
    /**
     * The lowercased id means differently cased ids share one key, e.g. "rate.abc.pin".
     */
    private val base = "rate." + titleId.lowercase()

    /** The saved pin, or null when nothing valid is saved. */
    fun load(): RatePin? =
        prefs.str("$base.pin").toIntOrNull()?.takeIf(RatePin::valid)?.let(::RatePin)

    fun save(pin: RatePin) {
        // An invalid pin is ignored, so any earlier saved value stays.
        if (RatePin.valid(pin.fps)) prefs.put("$base.pin", pin.fps.toString())
    }
}
