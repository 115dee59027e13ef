package com.nx.android.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build

/**
 * Checks whether the current process is the application's main process.
 */
object AppProcess {
    /**
     * Case-sensitive process-name comparison.
     */
    fun isMainProcess(packageName: String, processName: String): Boolean =
        packageName == processName

    /**
     * Returns whether [context] belongs to the application's main process.
     */
    fun isMainProcess(context: Context): Boolean {
        // Application.getProcessName() exists only from API 28 (P); older releases read the name
        // from getMyMemoryState instead.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val info = ActivityManager.RunningAppProcessInfo()
            // Fallback for platforms without Application.getProcessName().
            ActivityManager.getMyMemoryState(info)
            // A null process name falls back to the package name, so this process is then treated
            // as the main one.
            info.processName ?: context.packageName
        }
        return isMainProcess(context.packageName, processName)
    }
}
