/*
 * Reacts to the custom-server switch. Turning it on parses the input field and, on success, saves
 * the server and mirrors its host into UI state. Turning it off restores the default host in both
 * the store and the UI state.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lormetra.android.data.STUNServer
import com.lormetra.android.logic.StoreManager

/**
 * 自定义 STUN 开关回调:开启时把输入框的 host:port 解析并保存;
 * 关闭时回默认服务器。
 */
internal class ApplyCustomStunAction(
    private val customStunInput: MutableState<String>,
    private val selectedServerHost: MutableState<String>,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(useCustom: Boolean) {
        if (useCustom) {
            // The parser returns a Result, so bad input ends up as a failure rather than an
            // exception, and only a successful parse writes to the store.
            val result = STUNServer.parseCustomInput(customStunInput.value)
            if (result.isSuccess) {
                val (host, port) = result.getOrThrow()
                StoreManager.setCustomSTUNServer(host, port)
                selectedServerHost.value = host
                showToast(context, "已切换到自定义 STUN 服务器")
            } else {
                val err = result.exceptionOrNull()
                // Falls back to a fixed message when the failure carries none.
                showToast(context, err?.message ?: "服务器地址格式不正确")
            }
        } else {
            // Switching off leaves customStunInput untouched, so the typed address is still there
            // the next time the switch is turned on.
            StoreManager.setSelectedServerHost(STUNServer.defaultServer.host)
            selectedServerHost.value = STUNServer.defaultServer.host
        }
    }
}
