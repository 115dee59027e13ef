/*
 * Contract for loading, saving and clearing a stored title ID and name.
 */
package com.nx.android.appstate

interface IdentityStore {
    fun loadTitleId(): String?
    fun loadName(): String?
    fun save(titleId: String, name: String)
    fun clear()
}
