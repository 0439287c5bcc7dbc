/*
 * Builds a new view-system TextView, preset with a fixed sentence about NAT. Each call returns a
 * fresh instance.
 */
package com.lormetra.android.ui.home

import android.content.Context
import android.widget.TextView

internal object NatInfoTextFactory : (Context) -> TextView {
    override fun invoke(context: Context): TextView {
        return TextView(context).apply {
            text = "NAT 主要影响联机游戏、P2P下载、视频通话等应用"
        }
    }
}
