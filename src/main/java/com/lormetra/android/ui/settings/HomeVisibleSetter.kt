/*
 * Forwards a visibility toggle for the captured tag to the tag manager's home-screen visibility
 * setting.
 */
package com.lormetra.android.ui.settings

import com.lormetra.android.data.NetworkTagManager

internal class HomeVisibleSetter(
    private val tag: String
) : Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        NetworkTagManager.setHomeVisible(tag = tag, isVisible = visible)
    }
}
