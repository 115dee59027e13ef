package com.nx.android.data.drivers

/** Parsed driver zip metadata. */
data class DriverMeta(val name: String, val version: String, val vendor: String, val library: String)
