/*
 * Icon button with an auto-mirrored back arrow that calls onBack when tapped.
 */
package com.lormetra.android.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun IPv6InfoViewBackButton(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        // The label is read by screen readers, and the arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
