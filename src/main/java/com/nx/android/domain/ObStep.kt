package com.nx.android.domain

// 引导步骤,按顺序线性推进。
enum class ObStep { WELCOME, ENV, KEYS, DONE }
