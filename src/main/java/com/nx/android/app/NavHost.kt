package com.nx.android.app

/** Top-level navigation state. */
private enum class NavHost { NONE, LIBRARY, PANEL, SETTINGS, FAQ }
