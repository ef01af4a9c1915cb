/*
 * Checks that LicenseConfig.load takes its fields from system properties under ralraro.license,
 * and that it falls back to the defaults.
 */
package io.ralraro.license.core.util

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class LicenseConfigTest {
    /**
     * System properties are JVM-wide, so a property left set would change what later tests load.
     */
    @AfterEach
    fun clear() {
        System.clearProperty("ralraro.license.utilization.shipDisabled")
        System.clearProperty("ralraro.license.utilization.shipPeriodSeconds")
    }

    @Test
    fun `load gives the defaults, also when a setting cannot be read`() {
        assertEquals(LicenseConfig(), LicenseConfig.load())
        // "soon" cannot be read as a number of seconds; the test expects the whole default config
        // rather than a failure.
        System.setProperty("ralraro.license.utilization.shipPeriodSeconds", "soon")
        assertEquals(LicenseConfig(), LicenseConfig.load())
    }

    @Test
    fun `a system property under ralraro license overrides a field`() {
        System.setProperty("ralraro.license.utilization.shipDisabled", "true")
        val config = LicenseConfig.load()
        assertTrue(config.utilization.shipDisabled)
        // An unset field keeps its default of 60 seconds.
        assertEquals(60L, config.utilization.shipPeriodSeconds)
    }
}
