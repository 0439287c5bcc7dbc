/*
 * Callable object that copies the current fixed IPv6 string via copyToClipboard on each
 * invocation.
 */
package com.lormetra.android.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class CopyFixedIPv6Action(
    private val fixedIPv6: State<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val copiedAddress: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Reads the state when invoked, so later updates are what gets copied.
        copyToClipboard(context, scope, copiedAddress, fixedIPv6.value)
    }
}
