/*
 * Forwards each chosen network tag to the NAT detector unchanged, each time it is invoked.
 */
package com.lormetra.android.ui.home

import com.lormetra.android.logic.NATDetector

internal class NetworkTagSetter(private val natDetector: NATDetector) : (String) -> Unit {
    override fun invoke(tag: String) {
        natDetector.setNetworkTag(tag)
    }
}
