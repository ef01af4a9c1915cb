/*
 * What a usage count is kept under: the product and the usage type.
 */
package io.ralraro.license.core.utilization

import io.ralraro.license.core.LicensedProduct

data class UsageKey(val product: LicensedProduct, val usageType: String)
