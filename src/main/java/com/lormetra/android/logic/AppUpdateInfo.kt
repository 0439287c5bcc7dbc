/*
 * Carries one update notice: version bounds, display text, link and whether required.
 */
package com.lormetra.android.logic

data class AppUpdateInfo(
    val latest: String,
    val minSupported: String,
    val title: String,
    val message: String,
    val url: String,
    val isRequired: Boolean
)
