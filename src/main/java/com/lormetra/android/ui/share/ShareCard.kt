/*
 * Draws one detection result as a fixed-width report card and shows it in a preview dialog with
 * cancel and share buttons. ShareCard picks a score base from the NAT type, derives three usage
 * bars from it, then lists the headline, the bars, the address rows and a protocol footer. For RFC
 * 5780 results the type behind the score comes from classifying the mapping and filtering
 * behaviours, not from the natType argument. SharePreviewDialog holds one remembered View
 * reference and passes it to both the scaled preview content and the share action, so the two
 * share it.
 */
package com.lormetra.android.ui.share

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lormetra.android.logic.NATBehaviorAnalyticsClassification
import com.lormetra.android.logic.NATDetectionProtocol
import com.lormetra.android.logic.NATFilteringBehavior
import com.lormetra.android.logic.NATMappingBehavior
import com.lormetra.android.logic.NATType
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.ui.theme.MaxOrange

/** The result as an image-friendly card: fixed width, white ground, its own colours. */
@Composable
fun ShareCard(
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
    location: String
) {
    // Picks Chinese or non-Chinese names for the headline labels.
    val chinese = StoreManager.showChineseNATType.value
    val rfc5780 = detectionProtocol == NATDetectionProtocol.RFC5780
    // RFC 5780 results are scored by the classic type their behaviours match.
    val type = if (!rfc5780) natType else NATBehaviorAnalyticsClassification.classify(mappingBehavior, filteringBehavior)
        .traditionalClassification.let { c -> NATType.entries.find { it.shortName == c } } ?: NATType.UNKNOWN
    // Score base by type: for example RESTRICTED_CONE gives 0.8, and UNKNOWN, any other type or a
    // classification with no matching shortName falls to 0.1.
    val base = when (type) {
        NATType.NO_NAT, NATType.FULL_CONE -> 1f
        NATType.RESTRICTED_CONE -> 0.8f
        NATType.PORT_RESTRICTED_CONE -> 0.6f
        NATType.SYMMETRIC -> 0.3f
        else -> 0.1f
    }
    // Each bar derives from base: with SYMMETRIC (0.3) the bars are 0.3, 0.27 and 0.5; with
    // FULL_CONE (1.0) video call stays capped at 1.0 by minOf.
    val scores = listOf(
        Score("联机游戏", Color(0xFF34C759), base),
        Score("P2P 下载", Color(0xFF007AFF), base * 0.9f),
        Score("视频通话", MaxOrange, minOf(1f, base + 0.2f))
    )
    // Width, background and every text colour are fixed rather than taken from MaterialTheme, so
    // the card looks the same under the light and dark themes.
    Column(
        Modifier.width(320.dp).background(Color.White).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("LormeTra 网络检测报告", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        // RFC 5780 results show the two behaviours as the headline; other results show the natType
        // argument, which for them is also the type scored above.
        Text(
            if (rfc5780) "${mappingBehavior.displayName(chinese)} / ${filteringBehavior.displayName(chinese)}"
            else "${natType.shortName} ${natType.localizedName(chinese)}",
            color = MaxOrange, fontWeight = FontWeight.Bold, fontSize = 22.sp
        )
        scores.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 72dp label column matches ShareRow's, so bar labels and row labels line up.
                Text(s.text, Modifier.width(72.dp), color = Color.DarkGray, fontSize = 12.sp)
                // weight(1f) lets the bar take whatever width the label leaves in the row.
                LinearProgressIndicator(progress = { s.value }, modifier = Modifier.weight(1f), color = s.color)
            }
        }
        ShareRow("本地 IP", localIP)
        ShareRow("公网 IP", mappedIP)
        ShareRow("延迟", "$latency ms")
        // Without IPv6 the row shows a fixed text instead of the address.
        ShareRow("IPv6", if (hasIPv6) ipv6Address else "不支持")
        ShareRow("协议优先级", protocolPriority)
        // Shown only for a non-empty isp; trim drops the trailing space when location is empty, so
        // "电信" and "" give "电信".
        if (isp.isNotEmpty()) ShareRow("运营商", "$isp $location".trim())
        Text(detectionProtocol.displayName, color = Color.Gray, fontSize = 11.sp)
    }
}

/**
 * A label and value pair whose 72dp grey label column lines up with the score labels above.
 */
@Composable
private fun ShareRow(label: String, value: String) {
    Row {
        Text(label, Modifier.width(72.dp), color = Color.Gray, fontSize = 12.sp)
        Text(value, color = Color.Black, fontSize = 12.sp)
    }
}

/** Preview of the ShareCard, scaled to fit, with cancel and share buttons. */
@Composable
fun SharePreviewDialog(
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
    onDismiss: () -> Unit
) {
    // Remembered outside the Dialog and handed to both the preview content and the share action,
    // which is how the action reaches the card's View.
    val shareViewRef = remember { mutableStateOf<View?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        // Read inside the dialog's content and passed on to the share action.
        val context = LocalContext.current
        Column(
            Modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .clickable(onClick = SharePreviewDialogNoOp).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Weighted, so the buttons are measured first and the preview scales into what is left.
            Layout(content = {
                SharePreviewDialogContent(
                    natType, localIP, mappedIP, latency, ipv6Address, hasIPv6, protocolPriority,
                    detectionProtocol, mappingBehavior, filteringBehavior, isp, location, shareViewRef
                )
            }, modifier = Modifier.weight(1f, fill = false), measurePolicy = ScaleToFitBoxMeasurePolicy)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The light grey container suits the black text of cancelButtonContent; cancel
                // just calls onDismiss.
                Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE5E5EA)), content = cancelButtonContent)
                // The orange container sits behind the white icon and text of shareButtonContent.
                Button(
                    onClick = SharePreviewDialogShareAction(shareViewRef, detectionProtocol, context, onDismiss),
                    colors = ButtonDefaults.buttonColors(containerColor = MaxOrange), content = shareButtonContent
                )
            }
        }
    }
}
