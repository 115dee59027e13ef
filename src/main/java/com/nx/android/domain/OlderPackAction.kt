package com.nx.android.domain

/** 旧配套包在换包后的三种处理。 */
enum class OlderPackAction {
    /** 旧包没有存档——删 */
    REMOVE,
    /** 旧包有存档、新包没有——搬走存档后删 */
    MOVE_SAVES_AND_REMOVE,
    /** 新包已有存档——不动 */
    KEEP,
}
