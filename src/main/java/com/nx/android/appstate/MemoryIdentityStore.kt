/*
 * Holds the saved title ID and name in memory only, so they start empty and last as long as this
 * object.
 */
package com.nx.android.appstate

class MemoryIdentityStore : IdentityStore {
    private var titleId = ""
    private var name = ""

    override fun save(titleId: String, name: String) {
        this.titleId = titleId
        this.name = name
    }

    override fun loadTitleId(): String = titleId

    override fun loadName(): String = name

    override fun clear() {
        titleId = ""
        name = ""
    }
}
