package com.nx.android.domain

/**
 * 点“启动”时的判定结果:START=没在跑,启动；RESUME=正在跑的就是这款,回到它；REFUSE=正在跑别的游戏,拒绝。
 */
enum class LaunchDecision { START, RESUME, REFUSE }
