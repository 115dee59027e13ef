/*
 * Game settings record; every field defaults to empty, false or none.
 */
package com.nx.android.data.library

data class GameProfile(
    val status: String = "",
    val graphics: String = "",
    val lan: Boolean = false,
    val requires: List<String> = emptyList(),
)
