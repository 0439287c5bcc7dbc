package com.lormetra.android.ui.share

/**
 * 空操作回调。
 * 保持无参 lambda，避免创建新实例。
 */
internal val SharePreviewDialogNoOp: () -> Unit = {}
