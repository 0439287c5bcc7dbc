/*
 * Pairs a label and display color with a numeric score value.
 */
package com.lormetra.android.ui.share

import androidx.compose.ui.graphics.Color

data class Score(val text: String, val color: Color, val value: Float)
