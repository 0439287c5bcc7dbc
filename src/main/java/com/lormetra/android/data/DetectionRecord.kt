/*
 * Holds one stored NAT detection result with its mapped address, latency and behaviour labels, and
 * formats its epoch-millisecond timestamp for display in the device's default locale.
 */
package com.lormetra.android.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class DetectionRecord(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val natType: String,
    val localIP: String,
    val mappedIP: String,
    val mappedPort: Int,
    val latency: Int,
    val ipv6Address: String = "",
    val protocolPriority: String = "",
    val networkTag: String = "",
    val detectionProtocol: String = "RFC3489",
    val mappingBehavior: String = "",
    val filteringBehavior: String = "",
) {
    fun formattedTime(): String {
        // A new formatter is built on each call, so no formatter state is shared between calls;
        // this one omits the year.
        val sdf = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    fun formattedFullTime(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
