package com.nx.android.domain

// 一款游戏在图书馆里的状态：未移植 / 移植中 / 已完成。
enum class GameStatus { NOT_PORTED, PORTING, DONE }
