/*
 * Enumerates four phases of a preparation step: idle, running, ready or failed.
 */
package com.nx.android.game

enum class PreparePhase { IDLE, RUNNING, READY, FAILED }
