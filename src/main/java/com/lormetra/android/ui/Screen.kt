/*
 * Navigation destinations with fixed route strings; every TutorialDetail shares one route, so only
 * its article distinguishes instances.
 */
package com.lormetra.android.ui

import com.lormetra.android.data.TutorialArticle

sealed class Screen(val route: String) {
    object Home : Screen("home")
    object IPv6Detail : Screen("ipv6_detail")
    object IPv6Info : Screen("ipv6_info")
    object Settings : Screen("settings")
    object Tutorial : Screen("tutorial")
    data class TutorialDetail(val article: TutorialArticle) : Screen("tutorial_detail")
    object History : Screen("history")
}
