/*
 * Passes a selected tag straight to the NAT detector, doing exactly what NetworkTagSetter does.
 */
package com.lormetra.android.ui.home

import com.lormetra.android.logic.NATDetector

internal class Rfc5780NetworkTagSetter(private val natDetector: NATDetector) : (String) -> Unit {
    override fun invoke(tag: String) {
        natDetector.setNetworkTag(tag)
    }
}
