/*
 * The example product's providers, registered through META-INF/services.
 */
package io.ralraro.example

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV1
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.providers.LicenseLoaderContext
import io.ralraro.license.core.providers.LicenseProvider
import io.ralraro.license.core.providers.LicensedProductProvider
import io.ralraro.license.core.utilization.client.LicensePoller
import java.security.PublicKey

/** Asks the insights server for the licence issued against the code the example was started with. */
class ExampleLicenseProvider : LicenseProvider {
    override val priority = 10
    override val describe = "licence issued against a code, polled from the insights server"
    override val resourcePath: String? = null

    override fun license(publicKey: PublicKey, context: LicenseLoaderContext): LicenseV1? {
        val issued = LicensePoller(LicenseResolver.insightsServerUrl).pollLicense(code, 2, 200) ?: return null
        // The example holds no reader for the licence text, so a licence it cannot verify counts as none.
        println("Received a licence text of ${issued.length} characters that this example cannot verify")
        return null
    }

    companion object {
        var code = "example-code"
    }
}

class ExampleProductProvider : LicensedProductProvider {
    override val product = LicensedProduct("example")
    override val version = "1.0"
    override val groupId = "io.ralraro.example"
    override val artifactId = "example"
}
