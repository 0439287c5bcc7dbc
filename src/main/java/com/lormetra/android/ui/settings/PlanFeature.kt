/*
 * Bundles an icon, a text label and a color into one value.
 */
package com.lormetra.android.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class PlanFeature(val icon: ImageVector, val text: String, val color: Color)
