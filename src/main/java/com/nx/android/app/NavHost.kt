package com.nx.android.app

/** Top-level navigation state. */
internal enum class NavHost { NONE, LIBRARY, PANEL, SETTINGS, FAQ }
