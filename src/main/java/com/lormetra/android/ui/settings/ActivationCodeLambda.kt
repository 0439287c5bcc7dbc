/*
 * Text-change callback that writes each new value straight into the shared code state.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

internal class ActivationCodeLambda(
    private val codeDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        codeDelegate.value = value
    }
}
