/*
 * Lists the filtering behaviors a detection can report, with English or Chinese labels chosen by a
 * flag.
 */
package com.lormetra.android.logic

enum class NATFilteringBehavior {
    ENDPOINT_INDEPENDENT,
    ADDRESS_DEPENDENT,
    ADDRESS_AND_PORT_DEPENDENT,
    UNSUPPORTED_SERVER,
    UNKNOWN;

    /**
     * Only the three measured filtering outcomes count. UNSUPPORTED_SERVER and UNKNOWN carry no
     * result, and classify reports them as undetermined.
     */
    val isDetermined: Boolean
        get() = this == ENDPOINT_INDEPENDENT ||
            this == ADDRESS_DEPENDENT ||
            this == ADDRESS_AND_PORT_DEPENDENT

    /**
     * Returns the English label when chinese is false and the Chinese one otherwise. Both when
     * blocks are exhaustive, so a new constant needs an entry in each.
     */
    fun displayName(chinese: Boolean): String {
        if (!chinese) {
            return when (this) {
                ENDPOINT_INDEPENDENT -> "Endpoint-Independent"
                ADDRESS_DEPENDENT -> "Address-Dependent"
                ADDRESS_AND_PORT_DEPENDENT -> "Address and Port-Dependent"
                UNSUPPORTED_SERVER -> "Unsupported Server"
                UNKNOWN -> "Unknown"
            }
        }
        return when (this) {
            ENDPOINT_INDEPENDENT -> "端点无关过滤"
            ADDRESS_DEPENDENT -> "地址相关过滤"
            ADDRESS_AND_PORT_DEPENDENT -> "地址和端口相关过滤"
            UNSUPPORTED_SERVER -> "服务器不支持"
            UNKNOWN -> "过滤行为未知"
        }
    }
}
