package com.nx.android.domain

/** Where the update check stands. */
enum class UpdatePhase { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, FAILED }
