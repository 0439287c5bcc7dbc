/*
 * Names the two STUN detection procedures with display labels.
 */
package com.lormetra.android.logic

enum class NATDetectionProtocol(val displayName: String) {
    RFC3489("RFC 3489"),
    RFC5780("RFC 5780"),
}
