/*
 * Checks end to end that LicenseUtilizer, which finds TestProductProvider through ServiceLoader,
 * ships a recorded feature to the server URL held in the licence, under a route built from the
 * licence's organisation id.
 */
package io.ralraro.license.core.internal

import io.ralraro.license.core.Feature
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.RecordingServer
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import org.joda.time.DateTime
import org.junit.jupiter.api.Test

class LicenseUtilizerTest {
    @Test
    fun `a recorded feature is shipped to the licence's insights server`() {
        // This class runs in a JVM of its own, so these settings are the first the shipper reads.
        System.setProperty("ralraro.license.utilization.shipInitialDelaySeconds", "0")
        // Shipping starts at once and repeats every second, well within the 10-second wait below.
        System.setProperty("ralraro.license.utilization.shipPeriodSeconds", "1")
        // Every request gets a 202 with no body.
        RecordingServer { 202 to "" }.use { server ->
            val license = LicenseV3(DateTime.now().minusYears(1), DateTime.now().minusDays(1), "licensee", "lic-1", "org-1", server.url)
            LicenseUtilizer().record(license, Feature.EXPORT, setOf("cli"))
            // poll gives null after 10 seconds without a request, so the assertion fails instead
            // of the test hanging.
            assertEquals("/api/orgs/org-1/consume/bulk", server.requests.poll(10, TimeUnit.SECONDS)?.path)
        }
    }
}
