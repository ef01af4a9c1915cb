/*
 * Runs the library as a product would: checks its licence for a feature, then records usage of
 * two features and ships it to the insights server named by -Dralraro.insights.url.
 */
package io.ralraro.example

import io.ralraro.license.core.LicenseException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.utilization.UtilizationShipper
import org.joda.time.DateTime

enum class ExampleFeature { REPORT, EXPORT }

fun main(args: Array<String>) {
    ExampleLicenseProvider.code = args.firstOrNull() ?: ExampleLicenseProvider.code
    val productProvider = ExampleProductProvider()

    try {
        LicenseResolver.utilize(licenseServerUrl = LicenseResolver.insightsServerUrl, product = productProvider.product, feature = ExampleFeature.REPORT)
        println("Licence check passed: REPORT may be used")
    } catch (e: LicenseException) {
        println("Licence check failed: ${e.message}")
    }

    val license = LicenseV3(DateTime.now().minusYears(1), DateTime.now().minusDays(1), "Example Ltd", "example-licence", "example-org", LicenseResolver.insightsServerUrl.toString())
    val shipper = UtilizationShipper(productProvider)
    repeat(3) { shipper.recordUsage(license, ExampleFeature.REPORT, setOf("cli"), productProvider.product) }
    repeat(2) { shipper.recordUsage(license, ExampleFeature.EXPORT, setOf("cli"), productProvider.product) }
    shipper.shutdown()
    println("Recorded 3 REPORT and 2 EXPORT usages under ${license.licenseId}; shutdown() shipped them to ${license.insightsServerURL}")
}
