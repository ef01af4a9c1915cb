/*
 * Implemented by the embedding product and found through ServiceLoader: returns a license
 * verified against the public key, or null when it has none.
 */
package io.ralraro.license.core.providers

import io.ralraro.license.core.LicenseV1
import java.security.PublicKey

interface LicenseProvider {
    val priority: Int
    val describe: String
    val resourcePath: String?

    fun license(publicKey: PublicKey, context: LicenseLoaderContext): LicenseV1?
}
