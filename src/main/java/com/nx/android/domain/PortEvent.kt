package com.nx.android.domain

/**
 * Un evento NDJSON parseado. [apk] / [data] / [pkg] dan el nombre del APK, de la partición y
 * del paquete cuando el evento los trae.
 */
data class PortEvent(
    val kind: String,
    val message: String,
    val stage: Int,
    val stages: Int,
    val name: String,
    val step: String,
    val note: String,
    val frac: Float, // -1 = cantidad desconocida
    val apk: String,
    val data: String,
    val pkg: String,
)
