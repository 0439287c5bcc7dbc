/*
 * Puts a fixed string on the system clipboard each time it is invoked, independent of any state.
 */
package com.lormetra.android.ui.settings

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyClipboardTextAction(
    private val clipboard: ClipboardManager
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString("示例公众号"))
    }

}
