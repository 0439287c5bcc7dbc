/*
 * Shows the paywall to non-VIP users. VIP users are sent to a tutorial whose number is chosen from
 * the current NAT type and passed to the navigation callback.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lormetra.android.logic.NATType

internal class NavigateToTutorialAction(private val onNavigateToTutorial: (Int) -> Unit,
                                       private val isVIPDelegate: State<Boolean>,
                                       private val showPaywallDelegate: MutableState<Boolean>,
                                       private val natTypeDelegate: State<NATType>) : () -> Unit {
    override fun invoke() {
        if (!isVIPDelegate.value) {
            showPaywallDelegate.value = true
        } else {
            // The NAT type is read at click time, so the choice follows the latest detection. For
            // example, SYMMETRIC yields 2 and FULL_CONE yields 1.
            val natType = natTypeDelegate.value
            // Symmetric NAT has its own tutorial; every other type shares the first one
            val tutorialType = when (natType) {
                NATType.SYMMETRIC -> 2
                else -> 1
            }
            onNavigateToTutorial(tutorialType)
        }
    }
}
