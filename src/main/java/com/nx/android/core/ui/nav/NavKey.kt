package com.nx.android.core.ui.nav

/**
 * Navigation keys for console-style UIs; [NavEdge] emits these from the
 * continuous stick.
 */
enum class NavKey {
    /**
     * Declaration order sets ordinals; reordering changes ordinal and compareTo results.
     */
    Up,
    Down,
    Left,
    Right,
    Confirm,
    Back,
    Menu,
    TabLeft,
    TabRight,
}
