package com.nx.android.data.drivers

/** Parsed driver zip metadata. */
internal data class DriverMeta(val name: String, val version: String, val vendor: String, val library: String)
