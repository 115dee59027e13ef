package com.nx.android.domain

/** A version's stage. Rank is release order. */
enum class Stage(val rank: Int) {
  ALPHA(0), BETA(1), RC(2), FINAL(3);

  companion object {
    /**
     * Matching ignores case; an empty stage name means FINAL, and unknown names give null.
     */
    fun of(name: String): Stage? = when (name.lowercase()) {
      "alpha" -> ALPHA
      "beta" -> BETA
      "rc" -> RC
      "" -> FINAL
      else -> null
    }
  }
}
