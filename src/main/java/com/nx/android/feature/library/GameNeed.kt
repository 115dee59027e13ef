package com.nx.android.feature.library

/** A single need or port-status chip shown for a game. */
enum class GameNeed { GL, LAN, WIP, BOOTS, EXPERIMENTAL }
