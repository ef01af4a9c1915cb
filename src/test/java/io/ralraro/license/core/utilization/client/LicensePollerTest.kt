/*
 * Checks how LicensePoller.pollLicense treats a RecordingServer's answers: which statuses and
 * bodies make it ask again, what it returns, and the request it sends, with the code as the query.
 */
package io.ralraro.license.core.utilization.client

import io.ralraro.license.core.RecordingServer
import java.net.URL
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class LicensePollerTest {
    @Test
    fun `a 202 is polled again until the body carries the licence`() {
        // The first answer is a bodiless 202 and the second carries the licence, so the licence
        // can only come from a second request.
        RecordingServer { n -> if (n == 0) 202 to "" else 200 to """{"license":"issued"}""" }.use { server ->
            assertEquals("issued", LicensePoller(URL(server.url)).pollLicense("abc", 3, 10))
            val request = server.requests.poll()
            assertEquals("/api/license/poll", request.path)
            assertEquals("code=abc", request.query)
        }
    }

    @Test
    fun `a licence field set to null is not ready yet`() {
        // A present but null license field is expected to count as not ready, like the 202 above.
        RecordingServer { n -> if (n == 0) 200 to """{"license":null}""" else 200 to """{"license":"issued"}""" }.use { server ->
            assertEquals("issued", LicensePoller(URL(server.url)).pollLicense("abc", 3, 10))
        }
    }

    @Test
    fun `a server that always refuses gives null after maxAttempts`() {
        // Every answer is 403; with 2 as the second argument the test expects exactly two requests
        // and then null.
        RecordingServer { 403 to "" }.use { server ->
            assertNull(LicensePoller(URL(server.url)).pollLicense("a code", 2, 10))
            assertEquals(2, server.requests.size)
        }
    }
}
