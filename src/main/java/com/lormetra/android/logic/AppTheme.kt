/*
 * Enumerates the four theme choices the app can select.
 */
package com.lormetra.android.logic

enum class AppTheme {
    LIGHT,
    DARK,
    SYSTEM,
    MAOFAN;
}
