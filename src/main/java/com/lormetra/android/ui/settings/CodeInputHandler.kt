/*
 * Sanitizes each edit of the shared code and clears its error.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

internal class CodeInputHandler(
    private val code: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Digits are filtered before truncating, so "1a2345678" becomes "123456".
        code.value = input.filter(Char::isDigit).take(6)
        errorMessage.value = null
    }

}
