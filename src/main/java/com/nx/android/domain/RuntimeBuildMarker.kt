package com.nx.android.domain

/** A runtime build marker. */
data class RuntimeBuildMarker(
  val playerApiRevision: Int,
  val profileH: String,
  val noLsfg: Boolean?,
)
