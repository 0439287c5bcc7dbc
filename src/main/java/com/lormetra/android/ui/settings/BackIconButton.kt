/*
 * Draws an icon button with the default back arrow and passes clicks straight to the onBack
 * callback with no other handling.
 */
package com.lormetra.android.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun BackIconButton(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        content = { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null) }
    )
}
