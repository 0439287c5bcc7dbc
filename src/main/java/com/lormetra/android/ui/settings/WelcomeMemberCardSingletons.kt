package com.lormetra.android.ui.settings

import androidx.compose.runtime.Composable
import coil.compose.SubcomposeAsyncImageScope

object WelcomeMemberCardSingletons {
    @JvmField
    var lambda_1: @Composable (SubcomposeAsyncImageScope.() -> Unit) = WelcomeMemberCardLambda1
    @JvmField
    var lambda_2: @Composable (() -> Unit) = WelcomeMemberCardLambda2
}
