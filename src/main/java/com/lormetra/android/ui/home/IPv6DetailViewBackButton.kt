/*
 * Holds a back callback and, when invoked in composition, draws an arrow icon button wired to it.
 */
package com.lormetra.android.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Composable item: Back button
class IPv6DetailViewBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Each tap runs the stored onBack callback directly, with no extra handling.
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }
    }
}
