/*
 * One usage count as sent to the insights server: who used which usage type of which product,
 * under which labels, and how often.
 */
package io.ralraro.license.core.dto

import io.ralraro.license.core.utilization.UsageKey

data class Usage(
    val licensee: String,
    val product: String,
    val usageType: String,
    val labels: Set<String>,
    val count: Int
) {
    companion object {
        fun fromUtilizationData(licensee: String, usageData: Map<Labels, Map<UsageKey, Int>>): List<Usage> =
            usageData.flatMap { (labels, counts) ->
                counts.map { (key, count) -> Usage(licensee, key.product.productName, key.usageType, labels.labels, count) }
            }
    }
}
