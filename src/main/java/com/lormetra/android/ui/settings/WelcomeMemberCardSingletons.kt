/*
 * Exposes the avatar content and placeholder composables as mutable static fields, starting from
 * the shared member avatar values.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.Composable
import coil.compose.SubcomposeAsyncImageScope

object WelcomeMemberCardSingletons {
    @JvmField
    var avatarContent: @Composable (SubcomposeAsyncImageScope.() -> Unit) = memberAvatarContent
    @JvmField
    var avatarPlaceholder: @Composable (() -> Unit) = memberAvatarPlaceholder
}
