package com.nx.android.data.saves

import java.io.File

/**
 * The storage roots save restore and export need: the app-private files
 * dir and the cache dir. Provided by [AndroidSavePlatform].
 */
interface SavePlatform {
    /**
     * App-private storage; reading and writing it needs no runtime permission.
     */
    val filesDir: File
    val cacheDir: File
}
