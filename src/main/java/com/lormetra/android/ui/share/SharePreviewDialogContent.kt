/*
 * Wraps the share card in a ComposeView hosted through AndroidView, so callers get a real View
 * handle for the rendered card. The factory fills it with ShareCard using the given detection
 * results, and update publishes that view into shareViewRef for later use.
 */
package com.lormetra.android.ui.share

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import com.lormetra.android.logic.NATDetectionProtocol
import com.lormetra.android.logic.NATFilteringBehavior
import com.lormetra.android.logic.NATMappingBehavior
import com.lormetra.android.logic.NATType

@Composable
internal fun SharePreviewDialogContent(
    natType: NATType,
    localIP: String,
    mappedIP: String,
    latency: Int,
    ipv6Address: String,
    hasIPv6: Boolean,
    protocolPriority: String,
    detectionProtocol: NATDetectionProtocol,
    mappingBehavior: NATMappingBehavior,
    filteringBehavior: NATFilteringBehavior,
    isp: String,
    location: String,
    shareViewRef: MutableState<View?>
) {
    // The factory runs only when the view is first created, so ShareCard gets the argument values
    // present then. The update block does not pass newer values in.
    AndroidView(
        factory = { context ->
            ComposeView(context).apply {
                setContent {
                    // Update runs after creation and again on recomposition, so shareViewRef stays
                    // null until the ComposeView exists and then points to it.
                    ShareCard(
                        natType = natType,
                        localIP = localIP,
                        mappedIP = mappedIP,
                        latency = latency,
                        ipv6Address = ipv6Address,
                        hasIPv6 = hasIPv6,
                        protocolPriority = protocolPriority,
                        detectionProtocol = detectionProtocol,
                        mappingBehavior = mappingBehavior,
                        filteringBehavior = filteringBehavior,
                        isp = isp,
                        location = location
                    )
                }
            }
        },
        update = { comp ->
            shareViewRef.value = comp
        }
    )
}
