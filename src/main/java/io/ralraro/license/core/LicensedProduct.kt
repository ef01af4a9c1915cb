/*
 * Names the product that a license is used for.
 */
package io.ralraro.license.core

data class LicensedProduct(val productName: String)
