/*
 * Holds the inner content of two buttons, each run in a RowScope so its children sit side by side:
 * a black cancel label and a white share icon with its label.
 */
package com.lormetra.android.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Text only, so this button shows no icon.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
            Text(
            text = "取消",
            color = Color.Black
            )
        }

/**
 * The icon has no content description, so the adjacent text names the action; the 6dp spacer
 * separates them.
 */
internal val shareButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
            )
            Spacer(Modifier.width(6.dp))
            Text(
            text = "分享",
            color = Color.White
            )
        }
