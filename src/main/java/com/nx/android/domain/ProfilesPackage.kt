package com.nx.android.domain

/** Profiles-package release identity and metadata. */
object ProfilesPackage {
  private const val RELEASES = "https://github.example/example-user/example-app/releases/download"

  /**
   * "1.2" becomes "v1.2"; "v1.2" is left unchanged.
   */
  fun tag(versionName: String): String =
    if (versionName.startsWith("v")) versionName else "v$versionName"

  /**
   * The tag is used as given, so pass it through tag() first if it may lack the "v".
   */
  fun assetUrl(releaseTag: String, packageName: String): String =
    "$RELEASES/$releaseTag/$packageName"

  fun assetsPage(releaseTag: String): String =
    "https://github.example/example-user/example-app/releases/expanded_assets/$releaseTag"

  /** The distinct profile-package asset names found in one release-assets page. */
  fun packageNamesIn(html: String): List<String> =
    Regex("""(nx2a-profiles-[A-Za-z0-9._-]+\.zip)""")
      .findAll(html).map { it.groupValues[1] }.distinct().toList()

  /** A pack replacement's state: idle, downloading, or failed. */
  sealed interface Update {
    data object Idle : Update
    data class Downloading(val progress: Float) : Update
    data class Failed(val reason: String) : Update
  }
}
