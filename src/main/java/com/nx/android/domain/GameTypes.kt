package com.nx.android.domain

/** 可识别的游戏文件扩展名。 */
val GAME_FILE_EXTENSIONS = setOf("nsp", "xci", "nsz", "xcz")

/** 游戏别名的自动取值标记。 */
const val ALIAS_AUTO = -1
