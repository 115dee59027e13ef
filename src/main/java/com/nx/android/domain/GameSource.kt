/*
 * Classifies a game path by the first listed cloud-drive folder it contains.
 */
package com.nx.android.domain

/**
 * 把游戏文件路径归到它所在的云端网盘名下。
 *
 * 路径里包含某个网盘文件夹名就算命中，返回第一个命中的文件夹名；都不命中返回 null。
 */
object GameSource {
    private val CLOUD_FOLDERS = listOf(
        "/QuarkDownloads/CloudDrive",
        "/QuarkCloudDrive",
        "/BaiduNetdiskDownload",
        "/AliyunDrive",
        "/OneDrive",
        "/Dropbox",
    )

    fun cloudFolder(path: String): String? {
        // Backslashes become slashes so Windows-style paths still match the slash-based folder
        // names.
        val p = path.replace('\\', '/')
        return CLOUD_FOLDERS.firstOrNull { p.contains(it) }
    }
}
