package com.nx.android.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Finds "Lossless.dll" in the folders a player normally keeps it in and keeps a private
 * copy of the newest valid one in the app's own files.
 */
object LosslessDll {

  /** The private copy in the app's "lsfg" folder */
  fun copyInPrivate(context: Context): File =
    File(File(context.filesDir, "lsfg"), "Lossless.dll")

  /** The folders where a player keeps "Lossless.dll" on his own volume */
  fun knownPaths(context: Context): List<File> = listOf(
    File("/storage/emulated/0/Documents/Emulation/bios/Lossless.dll"),
    File("/storage/emulated/0/Switch/Lossless.dll"),
    File("/storage/emulated/0/Download/Lossless.dll"),
    File(context.getExternalFilesDir(null), "Lossless.dll")
  )

  /** It looks like a real DLL: a file of at least 100000 bytes that starts with the "MZ" signature */
  fun looksValid(f: File?): Boolean {
    // The size check comes first, so files too small to be a DLL are rejected without being
    // opened.
    if (f == null || !f.isFile || f.length() < 100_000L) return false
    return runCatching {
      f.inputStream().use {
        val s = ByteArray(2)
        // A short read of fewer than 2 bytes counts as invalid, and so does a read error, through
        // runCatching.
        it.read(s) == 2 && s[0] == 'M'.code.toByte() && s[1] == 'Z'.code.toByte()
      }
    }.getOrDefault(false)
  }

  /** The newest valid one among the folders a player keeps it in */
  fun find(context: Context): File? = knownPaths(context)
    .filter(::looksValid)
    .maxByOrNull { it.lastModified() }

  /** Refreshes the private copy from the newest found DLL when it differs; returns the copy if valid */
  fun ensure(context: Context): File? {
    val copy = copyInPrivate(context)
    // When no valid DLL is found, the existing private copy is left as it is and only rechecked.
    find(context)?.let { found ->
      fun differs() = !copy.isFile
          || found.length() != copy.length()
          || found.lastModified() > copy.lastModified()

      // The fresh copy gets a later modification time than its source. Later calls copy again only
      // if the source changes size or is modified after that.
      if (differs()) {
        // The copy is written under a temporary name, so a copy that fails partway never replaces
        // the private file.
        val tmp = File(copy.parentFile, "Lossless.dll.part")
        // Any failure here is swallowed, and the result then depends on whatever private copy
        // already exists.
        runCatching {
          copy.parentFile?.mkdirs()
          found.inputStream().use { src -> tmp.outputStream().use { src.copyTo(it) } }
          // The rename can fail while the target exists, so the target is deleted and the rename
          // is tried once more.
          if (!tmp.renameTo(copy)) {
            copy.delete()
            tmp.renameTo(copy)
          }
        }
      }
    }
    // This is null when the copy is missing or invalid, even if a source was found.
    return copy.takeIf(::looksValid)
  }

  /**
   * A manual fallback: it copies a file the player picked himself. Returns whether the copy
   * worked, and whether it really holds a valid DLL.
   */
  fun install(context: Context, uri: Uri): Boolean {
    return runCatching {
      val tmp = part(context)
      // A null stream from the resolver returns false without logging.
      context.contentResolver.openInputStream(uri)?.use { input ->
        tmp.outputStream().use { input.copyTo(it) }
      } ?: return@runCatching false
      finishInstall(context, tmp)
    }.getOrElse {
      failed(it)
      false
    }
  }

  /** Installs a file given by path; returns whether the copy worked and holds a valid DLL. */
  fun install(context: Context, file: File): Boolean {
    return runCatching {
      val tmp = part(context)
      file.inputStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
      finishInstall(context, tmp)
    }.getOrElse {
      failed(it)
      false
    }
  }

  private fun failed(e: Throwable) {
    Log.e(TAG, "the copy failed: ${e.message}")
  }

  /** The temporary file a copy is written to before it is checked and swapped in */
  private fun part(context: Context): File {
    val dir = File(context.filesDir, "lsfg")
    dir.mkdirs()
    return File(dir, "Lossless.dll.part")
  }

  /** Shared tail of both [install] overloads: checks [tmp] holds a real DLL, swaps it in. */
  private fun finishInstall(context: Context, tmp: File): Boolean {
    // An invalid download is deleted so no stale temporary file lingers.
    if (!looksValid(tmp)) {
      tmp.delete()
      return false
    }
    val target = copyInPrivate(context)
    // The old copy is removed first, since the rename may not replace an existing file.
    target.delete()
    return tmp.renameTo(target)
  }

  private const val TAG = "nx2a-lsfg"
}
