package com.nx.android.game

/** Cheat-download state. */
enum class CheatDownload { NONE, DOWNLOADING, DONE, NO_BUILD, NO_USABLE, FAILED }
