/*
 * Holds provider and location details; the asn field may be null.
 */
package com.lormetra.android.logic

data class GeoIPInfo(
    val isp: String,
    val country: String,
    val city: String,
    val asn: Int?
)
