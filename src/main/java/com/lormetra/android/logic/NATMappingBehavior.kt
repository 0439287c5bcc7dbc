/*
 * Lists the mapping behaviors a detection can report. These include a direct public address and
 * failure states, each with an English or Chinese label.
 */
package com.lormetra.android.logic

enum class NATMappingBehavior {
    DIRECT,
    ENDPOINT_INDEPENDENT,
    ADDRESS_DEPENDENT,
    ADDRESS_AND_PORT_DEPENDENT,
    UNSUPPORTED_SERVER,
    FAILED,
    UNKNOWN;

    /**
     * DIRECT counts as determined even though it is not a NAT mapping. UNSUPPORTED_SERVER, FAILED
     * and UNKNOWN do not count.
     */
    val isDetermined: Boolean
        get() = this == DIRECT ||
            this == ENDPOINT_INDEPENDENT ||
            this == ADDRESS_DEPENDENT ||
            this == ADDRESS_AND_PORT_DEPENDENT

    /**
     * This follows the same flag rule as the filtering labels. DIRECT's Chinese label is the same
     * text as NATType.NO_NAT's localized name.
     */
    fun displayName(chinese: Boolean): String {
        if (!chinese) {
            return when (this) {
                DIRECT -> "Direct Mapping"
                ENDPOINT_INDEPENDENT -> "Endpoint-Independent"
                ADDRESS_DEPENDENT -> "Address-Dependent"
                ADDRESS_AND_PORT_DEPENDENT -> "Address and Port-Dependent"
                UNSUPPORTED_SERVER -> "Unsupported Server"
                FAILED -> "Failed"
                UNKNOWN -> "Unknown"
            }
        }
        return when (this) {
            DIRECT -> "公网直连"
            ENDPOINT_INDEPENDENT -> "端点无关映射"
            ADDRESS_DEPENDENT -> "地址相关映射"
            ADDRESS_AND_PORT_DEPENDENT -> "地址和端口相关映射"
            UNSUPPORTED_SERVER -> "服务器不支持"
            FAILED -> "检测失败"
            UNKNOWN -> "映射行为未知"
        }
    }
}
