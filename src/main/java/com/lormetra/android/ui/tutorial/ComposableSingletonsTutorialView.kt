/*
 * Holds reusable composable lambdas for a tutorial screen's top bar: a list title and back-arrow
 * icons, each drawn in the theme's onSurface color so they follow the active color scheme.
 */
package com.lormetra.android.ui.tutorial

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each field is a mutable var exposed with JvmField, so any caller may swap a lambda, and screens
 * that read it afterward draw the replacement.
 */
object ComposableSingletonsTutorialView {

    /**
     * Title text set at 17sp, semibold.
     */
    @JvmField
    var listTitle: @Composable () -> Unit = {
        Text(
            text = "NAT优化教程",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * The "Back" content description gives accessibility services a spoken label for the arrow.
     */
    @JvmField
    var listBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * Same content as listBackIcon but a separate field; editing one leaves the other unchanged.
     */
    @JvmField
    var detailBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
