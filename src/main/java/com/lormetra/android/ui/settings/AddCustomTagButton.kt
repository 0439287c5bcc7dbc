/*
 * Renders the add button. Each recomposition builds a new AddCustomTagAction that captures the
 * current VIP flag, context, paywall callback and shared tag-name state, so a click uses the
 * latest values.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AddCustomTagButton(
    isVIP: Boolean,
    context: Context,
    onShowPaywall: () -> Unit,
    newTagName: MutableState<String>
) {
    TextButton(
        onClick = AddCustomTagAction(
            isVIP = isVIP,
            context = context,
            onShowPaywall = onShowPaywall,
            newTagName = newTagName
        ),
        content = { Text(text = "添加") }
    )
}
