package com.nx.android.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Downscaled bitmap decode for game thumbnails; null if the file is missing or can't be decoded. */
object GameIcon {
    fun decode(path: String, maxSize: Int): Bitmap? = try {
        val f = File(path)
        if (!f.isFile) null
        else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass reads only the dimensions into bounds; no pixels are decoded.
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            var sample = 1
            // Halve while both sides stay at or above maxSize. For example, 1024x768 with maxSize
            // 200 gives sample 2, which decodes to 512x384.
            while (bounds.outWidth / (sample * 2) >= maxSize && bounds.outHeight / (sample * 2) >= maxSize) sample *= 2
            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (_: Exception) {
        null
    }
}
