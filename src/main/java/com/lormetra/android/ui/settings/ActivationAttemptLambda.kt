/*
 * Forwards each call unchanged to the wrapped no-argument action.
 */
package com.lormetra.android.ui.settings

internal class ActivationAttemptLambda(
    private val attemptActivation: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        attemptActivation()
    }
}
