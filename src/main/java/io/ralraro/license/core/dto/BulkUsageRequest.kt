/*
 * The body posted to the insights server's bulk usage route.
 */
package io.ralraro.license.core.dto

data class BulkUsageRequest(val usages: List<Usage>, val metadata: UsageMetadata)
