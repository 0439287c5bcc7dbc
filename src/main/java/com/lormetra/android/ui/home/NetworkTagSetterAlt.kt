package com.lormetra.android.ui.home

import com.lormetra.android.logic.NATDetector

internal class NetworkTagSetterAlt(private val natDetector: NATDetector) : (String) -> Unit {
    override fun invoke(it: String) {
        // Same effect as NetworkTagSetter: the given tag goes straight to the detector.
        natDetector.setNetworkTag(it)
    }
}
