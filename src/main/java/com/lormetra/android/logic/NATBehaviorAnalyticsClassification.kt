/*
 * Turns a measured mapping and filtering behavior pair into an analytics label. The label holds a
 * combination number from 1 to 9 and the nearest traditional NAT short name. A direct mapping
 * short-circuits to "direct" with the no-NAT short name. Any pair where either side is not a real
 * measured behavior yields "undetermined" in both fields.
 */
package com.lormetra.android.logic

data class NATBehaviorAnalyticsClassification(
    val combination: String,
    val traditionalClassification: String,
) {
    companion object {
        fun classify(
            mapping: NATMappingBehavior,
            filtering: NATFilteringBehavior,
        ): NATBehaviorAnalyticsClassification {
            // Direct mapping is checked first, so its filtering value, whatever it is, never
            // reaches the table below.
            if (mapping == NATMappingBehavior.DIRECT) {
                return NATBehaviorAnalyticsClassification(
                    combination = "direct",
                    traditionalClassification = NATType.NO_NAT.shortName,
                )
            }

            // Numbers run mapping-major as (mapping rank − 1) × 3 + filtering rank, with the
            // endpoint-independent, address-dependent and address-and-port-dependent ranks being
            // 1, 2 and 3. For example, address-dependent mapping with address-and-port-dependent
            // filtering gives (2 − 1) × 3 + 3 = 6.
            val combinationNumber = when (mapping to filtering) {
                NATMappingBehavior.ENDPOINT_INDEPENDENT to NATFilteringBehavior.ENDPOINT_INDEPENDENT -> 1
                NATMappingBehavior.ENDPOINT_INDEPENDENT to NATFilteringBehavior.ADDRESS_DEPENDENT -> 2
                NATMappingBehavior.ENDPOINT_INDEPENDENT to NATFilteringBehavior.ADDRESS_AND_PORT_DEPENDENT -> 3
                NATMappingBehavior.ADDRESS_DEPENDENT to NATFilteringBehavior.ENDPOINT_INDEPENDENT -> 4
                NATMappingBehavior.ADDRESS_DEPENDENT to NATFilteringBehavior.ADDRESS_DEPENDENT -> 5
                NATMappingBehavior.ADDRESS_DEPENDENT to NATFilteringBehavior.ADDRESS_AND_PORT_DEPENDENT -> 6
                NATMappingBehavior.ADDRESS_AND_PORT_DEPENDENT to NATFilteringBehavior.ENDPOINT_INDEPENDENT -> 7
                NATMappingBehavior.ADDRESS_AND_PORT_DEPENDENT to NATFilteringBehavior.ADDRESS_DEPENDENT -> 8
                NATMappingBehavior.ADDRESS_AND_PORT_DEPENDENT to NATFilteringBehavior.ADDRESS_AND_PORT_DEPENDENT -> 9
                else -> null
            }

            // A null number comes from pairs such as FAILED mapping or UNKNOWN filtering, which
            // fall to the else branch above.
            return if (combinationNumber == null) {
                NATBehaviorAnalyticsClassification("undetermined", "undetermined")
            } else {
                NATBehaviorAnalyticsClassification(
                    combination = combinationNumber.toString(),
                    traditionalClassification = when (combinationNumber) {
                        // Only combinations 1, 2, 3 and 9 match a classic cone or symmetric type,
                        // so 4 to 8 report no_direct_equivalent.
                        1 -> NATType.FULL_CONE.shortName
                        2 -> NATType.RESTRICTED_CONE.shortName
                        3 -> NATType.PORT_RESTRICTED_CONE.shortName
                        9 -> NATType.SYMMETRIC.shortName
                        else -> "no_direct_equivalent"
                    },
                )
            }
        }
    }
}
