/*
 * Records one connection test result; each instance gets a random string id unless given.
 */
package com.lormetra.android.logic

import java.util.UUID

data class IPv6TestResult(
    val id: String = UUID.randomUUID().toString(),
    val site: String,
    val protocolType: String,
    val connectedIP: String,
    val domain: String
)
