/*
 * Polls a server for the license issued against a code and retries a fixed number of times.
 * pollLicense calls fetchLicense once per attempt and returns the first non-null license string. A
 * 202, any non-2xx status, an exception or an unparsable body each count as "not ready yet"; an
 * interrupt ends polling with an InterruptedException. After
 * maxAttempts misses it returns null, and a maxAttempts of 0 returns null at once.
 */
package io.ralraro.license.core.utilization.client

import io.ralraro.license.core.utilization.HttpClientProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LicensePoller(private val baseUrl: URL) {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    fun pollLicense(code: String, maxAttempts: Int, delayMillis: Long): String? {
        repeat(maxAttempts) {
            try {
                val license = fetchLicense(code)
                if (license != null) return license
            } catch (e: Exception) {
                logger.debug("Exception while polling for license", e)
                // Keep the interrupt, so the sleep below ends polling with an InterruptedException.
                if (e is InterruptedException) Thread.currentThread().interrupt()
            }

            // This also sleeps after the final miss, so 3 attempts with a 1000 ms delay take about
            // 3 s plus request time before null is returned.
            TimeUnit.MILLISECONDS.sleep(delayMillis)
        }
        return null
    }

    private fun fetchLicense(code: String): String? {
        val encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8)
        val pollLicenseUri = baseUrl.toURI().resolve("api/license/poll?code=$encodedCode")
        val request = HttpRequest.newBuilder()
            .uri(pollLicenseUri)
            .GET()
            .timeout(Duration.ofSeconds(5))
            .build()
        val response = HttpClientProvider.httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() == HttpURLConnection.HTTP_ACCEPTED) return null
        if (response.statusCode() !in 200..299) return null

        val responseBody = response.body()

        return try {
            val responseJson = JacksonMapper.objectMapper.readTree(responseBody)
            // A body without a "license" field, or with it set to null, yields null, and polling continues.
            if (responseJson.hasNonNull("license")) responseJson["license"].asText() else null
        } catch (e: Exception) {
            logger.warn("Failed to parse response body: $responseBody", e)
            null
        }
    }
}
