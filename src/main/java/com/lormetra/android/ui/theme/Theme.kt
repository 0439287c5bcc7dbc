/*
 * Builds a light and a dark Material 3 colour scheme around the orange accents and wraps content
 * in whichever one the app theme stored in StoreManager selects. Each scheme sets only a few
 * roles; the rest keep the defaults of lightColorScheme or darkColorScheme.
 */
package com.lormetra.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.StoreManager

/**
 * Grey background with white surfaces, so surface panels stand out from the screen.
 */
private val LightColors = lightColorScheme(
    primary = MaxOrange,
    onPrimary = Color.White,
    background = Color(0xFFF2F2F7),
    surface = Color.White,
    surfaceVariant = Color(0xFFE5E5EA),
    onSurface = Color(0xFF1C1C1E),
    onSurfaceVariant = Color(0xFF6C6C70),
)

// TutorialView recognises the dark theme by this black background.
private val DarkColors = darkColorScheme(
    primary = MaxOrangeDark,
    onPrimary = Color.Black,
    background = Color.Black,
    surface = Color(0xFF1C1C1E),
    surfaceVariant = Color(0xFF2C2C2E),
    onSurface = Color.White,
    onSurfaceVariant = Color(0xFFAEAEB2),
)

/** Follows the AppTheme chosen in Settings; MAOFAN draws as light. */
@Composable
fun LormetraTheme(content: @Composable () -> Unit) {
    // Collected as state, so changing the theme in settings recomposes everything under it with
    // the new scheme.
    val theme by StoreManager.appTheme.collectAsState()
    // The when has no else branch, so a new AppTheme value has to be mapped here.
    val dark = when (theme) {
        AppTheme.LIGHT, AppTheme.MAOFAN -> false
        AppTheme.DARK -> true
        // SYSTEM follows the device's dark mode setting.
        AppTheme.SYSTEM -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
