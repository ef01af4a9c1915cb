/*
 * Drives UtilizationShipper by calling shipAll directly against a RecordingServer that refuses the
 * first request with 500 and accepts every later one with 202. The posted JSON is read back with
 * the library's JacksonMapper. JUnit makes a new instance for each test, so each test gets its own
 * server, licence and shipper, and close stops both afterwards.
 */
package io.ralraro.license.core.utilization

import io.ralraro.license.core.Feature
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.RecordingServer
import io.ralraro.license.core.TestProductProvider
import io.ralraro.license.core.util.LicenseConfig
import io.ralraro.license.core.utilization.client.JacksonMapper
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.joda.time.DateTime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class UtilizationShipperTest {
    /**
     * n counts requests over the server's whole life, so only the first ship of a test is refused.
     */
    private val server = RecordingServer { n -> (if (n == 0) 500 else 202) to "" }
    private val license = LicenseV3(DateTime.now().minusYears(1), DateTime.now().minusDays(1), "licensee", "lic-1", "org-1", server.url)
    private val productProvider = TestProductProvider()
    private val shipper = UtilizationShipper(productProvider)

    @AfterEach
    fun close() {
        shipper.shutdown()
        server.close()
    }

    private fun record(feature: Feature) = shipper.recordUsage(license, feature, setOf("cli"), productProvider.product)

    /**
     * Maps each posted usage's usageType to its count, for example two EXPORT and one IMPORT give
     * {"export":2,"import":1}.
     */
    private fun counts(body: String) =
        JacksonMapper.objectMapper.readTree(body)["usages"].associate { it["usageType"].asText() to it["count"].asInt() }

    @Test
    fun `a refused ship keeps the counts and a 202 subtracts them`() {
        repeat(2) { record(Feature.EXPORT) }
        record(Feature.IMPORT)
        shipper.shipAll()
        val refused = server.requests.poll()
        assertEquals("/api/orgs/org-1/consume/bulk", refused.path)
        // The Authorization header is expected to carry the licence id after "License ".
        assertEquals("License lic-1", refused.authorization)
        assertEquals(mapOf("export" to 2, "import" to 1), counts(refused.body))

        // The resent counts match the refused ones, which shows the 500 left them in place; after
        // the 202 the third ship sends nothing.
        shipper.shipAll()
        assertEquals(mapOf("export" to 2, "import" to 1), counts(server.requests.poll().body))
        shipper.shipAll()
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun `shipDisabled discards the counts without sending`() {
        // This is the shared LicenseConfig.instance, so the finally block turns shipping back on
        // for the following code and tests.
        LicenseConfig.instance.utilization.shipDisabled = true
        try {
            record(Feature.EXPORT)
            shipper.shipAll()
        } finally {
            LicenseConfig.instance.utilization.shipDisabled = false
        }
        // Nothing is posted even with shipping back on, so the count recorded while disabled was
        // dropped, not kept.
        shipper.shipAll()
        assertTrue(server.requests.isEmpty())
    }
}
