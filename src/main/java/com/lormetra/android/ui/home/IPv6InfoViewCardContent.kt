/*
 * Renders a card section listing the device's IPv6 addresses, with a header whose hint fades in
 * while an address is marked as copied. The class holds Compose states supplied by its caller, and
 * invoke reads their values during composition, so a change to any of them recomposes the card.
 * Rows are built top to bottom: privacy or public address first, then fixed, then link-local. Each
 * row gets a click handler from a factory that receives the row's state, the context, the
 * coroutine scope and the same copiedAddress state that controls the header hint.
 */
package com.lormetra.android.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each address is passed as a State rather than a String, so the click handler factories can read
 * the current value when a row is clicked, not a value captured at composition.
 */
internal class IPv6InfoViewCardContent(
    private val copiedAddress: androidx.compose.runtime.MutableState<String?>,
    private val isDark: Boolean,
    private val privacyIPv6: androidx.compose.runtime.State<String>,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val publicIPv6Address: androidx.compose.runtime.State<String>,
    private val fixedIPv6: androidx.compose.runtime.State<String>,
    private val linkLocalIPv6: androidx.compose.runtime.State<String>
) {
    /**
     * Called with the caller's ColumnScope, so the card body can be written inline as
     * cardScope-free content; the padding of 20.dp applies to the whole section, header included.
     */
    @Composable
    operator fun invoke(cardScope: androidx.compose.foundation.layout.ColumnScope) {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier.padding(20.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            // Header row, laid out as icon, 6.dp gap, title, flexible space, copied hint.
            androidx.compose.foundation.layout.Row(
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
            ) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Outlined.Info,
                    contentDescription = null,
                    tint = Color.Gray
                )
                
                androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
                
                androidx.compose.material3.Text(
                    text = "IPv6 信息",
                    color = Color.Gray,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                
                // The weighted spacer takes all width left in the row, which pins the hint to the
                // trailing edge whatever the title's length.
                androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.weight(1f))
                
                // The hint shows whenever copiedAddress is non-null, whichever row set it, and
                // fades in and out rather than shifting the header.
                AnimatedVisibility(
                    visible = copiedAddress.value != null,
                    enter = androidx.compose.animation.fadeIn(),
                    exit = androidx.compose.animation.fadeOut()
                ) {
                    CopiedHint()
                }
            }

            // Keeps a fixed 12.dp between header and list; the list itself spaces its rows by
            // 12.dp as well, so gaps look even.
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))

            // Addresses List
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.Start
            ) {
                // Privacy/temporary IPv6 takes precedence over the public address
                if (privacyIPv6.value.isNotEmpty()) {
                    // A non-empty privacy address hides the public row entirely: with privacy
                    // "2001:db8::1" and any public value, only the privacy row is shown in this
                    // slot.
                    AddressRowItem(
                        label = "隐私 IPv6",
                        address = privacyIPv6.value,
                        icon = androidx.compose.material.icons.Icons.Default.Public,
                        iconColor = Color(0xFF007AFF),
                        isDark = isDark,
                        onClick = onPrivacyAddressClick(
                            address = privacyIPv6,
                            context = context,
                            scope = scope,
                            copiedAddress = copiedAddress
                        )
                    )
                } else {
                    // Public IPv6, used when there is no privacy address
                        
                    // Only show if it's not empty and not "检测中..."
                    if (publicIPv6Address.value.isNotEmpty() && publicIPv6Address.value != "检测中...") {
                        // Reached only when the privacy address is empty, and skipped while the
                        // public value is empty or still equals the literal "检测中...", so at most
                        // one of the privacy and public rows is drawn.
                        AddressRowItem(
                            label = "公网 IPv6",
                            address = publicIPv6Address.value,
                            icon = androidx.compose.material.icons.Icons.Default.Public, 
                            iconColor = Color(0xFF007AFF),
                            isDark = isDark,
                            onClick = onPublicAddressClick(
                                address = publicIPv6Address,
                                context = context,
                                scope = scope,
                                copiedAddress = copiedAddress
                            )
                        )
                    }
                }

                // Fixed IPv6
                if (fixedIPv6.value.isNotEmpty()) {
                    // Shown independently of the row above; an empty fixed address simply leaves
                    // no row, so the list can shrink to nothing if all four values are empty.
                    AddressRowItem(
                        label = "固定 IPv6",
                        address = fixedIPv6.value,
                        icon = androidx.compose.material.icons.Icons.Default.Computer,
                        iconColor = Color.Gray,
                        isDark = isDark,
                        onClick = onFixedAddressClick(
                            address = fixedIPv6,
                            context = context,
                            scope = scope,
                            copiedAddress = copiedAddress
                        )
                    )
                }

                // Link-local IPv6
                if (linkLocalIPv6.value.isNotEmpty()) {
                    // Uses a lighter blue tint than the public rows, and like the fixed row it
                    // appears only when its value is non-empty.
                    AddressRowItem(
                        label = "本地链路",
                        address = linkLocalIPv6.value,
                        icon = Icons.Default.Home,
                        iconColor = Color(0xFF5AC8FA),
                        isDark = isDark,
                        onClick = onLinkLocalAddressClick(
                            address = linkLocalIPv6,
                            context = context,
                            scope = scope,
                            copiedAddress = copiedAddress
                        )
                    )
                }
            }
        }
    }
}
