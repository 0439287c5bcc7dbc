/*
 * Orange accents: MaxOrange serves the light scheme and share card, MaxOrangeDark the dark
 * scheme's primary.
 */
package com.lormetra.android.ui.theme

import androidx.compose.ui.graphics.Color

val MaxOrange = Color(0xFFFF9500)
val MaxOrangeDark = Color(0xFFFF9F0A)
