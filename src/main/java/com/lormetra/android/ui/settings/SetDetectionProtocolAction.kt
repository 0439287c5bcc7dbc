/*
 * Each instance is bound to one protocol when it is built, so every tap on its row saves that same
 * protocol to StoreManager.
 */
package com.lormetra.android.ui.settings

import com.lormetra.android.logic.NATDetectionProtocol
import com.lormetra.android.logic.StoreManager

/**
 * 选择检测协议的点击回调:保存所选协议。
 */
internal class SetDetectionProtocolAction(
    private val protocol: NATDetectionProtocol,
) : () -> Unit {
    override fun invoke() {
        StoreManager.setDetectionProtocol(protocol)
    }
}
