/*
 * Implemented by the embedding product and found through ServiceLoader: names the product and
 * the build that usage is shipped for.
 */
package io.ralraro.license.core.providers

import io.ralraro.license.core.LicensedProduct

interface LicensedProductProvider {
    val product: LicensedProduct
    val version: String
    val groupId: String
    val artifactId: String
}
