/*
 * Counts usage events in memory, keyed by license, then label set, then product and usage type,
 * and periodically posts the non-zero counts to each license's insights server. recordUsage
 * increments nested atomic counters. A daemon scheduler calls shipAll, which snapshots one
 * license's counters, posts them, and on success subtracts exactly the amounts it sent. Any
 * failure is swallowed, so unsent counts stay in the maps and are included in a later round. A
 * shutdown hook calls shutdown, which stops the scheduler and then ships one last time.
 */
package io.ralraro.license.core.utilization

import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.dto.BulkUsageRequest
import io.ralraro.license.core.dto.Labels
import io.ralraro.license.core.dto.Usage
import io.ralraro.license.core.dto.UsageMetadata
import io.ralraro.license.core.providers.LicensedProductProvider
import io.ralraro.license.core.util.LicenseConfig
import io.ralraro.license.core.utilization.client.JacksonMapper
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UtilizationShipper(
    private val productProvider: LicensedProductProvider
) {
    /**
     * Random per shipper instance and sent in the metadata of every request, so requests from the
     * same process share one id.
     */
    val instanceId: UUID = UUID.randomUUID()
    val logger: Logger = LoggerFactory.getLogger(this::class.java)
    /**
     *  License -> Labels -> UsageKey (product, usage type) -> Counter
     */
    private val usage = ConcurrentHashMap<LicenseV3, ConcurrentHashMap<Labels, ConcurrentHashMap<UsageKey, AtomicInteger>>>()
    /**
     * A single daemon thread: scheduled ships never overlap each other, and the thread does not
     * keep the JVM alive.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    @Volatile
    private var stopped = false

    init {
        // The task catches everything because scheduleAtFixedRate cancels all later runs once a
        // run throws.
        scheduler.scheduleAtFixedRate(
            { try { shipAll() } catch (_: Exception) {} },
            LicenseConfig.instance.utilization.shipInitialDelaySeconds,
            LicenseConfig.instance.utilization.shipPeriodSeconds,
            TimeUnit.SECONDS
        )
        // Registration can throw, for example when the JVM is already shutting down; the shipper
        // then simply has no final flush.
        try { Runtime.getRuntime().addShutdownHook(Thread { shutdown() }) } catch (_: Exception) {}
    }

    @Synchronized
    fun recordUsage(license: LicenseV3, usageType: Enum<*>, labels: Set<String>, product: LicensedProduct) {
        val licenseUsage = usage.computeIfAbsent(license) { ConcurrentHashMap() }
        val labelUsage = licenseUsage.computeIfAbsent(Labels(labels)) { ConcurrentHashMap() }
        // The usage type is its enum name, lowercased, so a constant TEST is counted under "test".
        val usageKey = UsageKey(product, usageType.toString().lowercase())
        labelUsage.computeIfAbsent(usageKey) { AtomicInteger(0) }.incrementAndGet()
    }

    fun shipAll() {
        usage.forEach { (license, usageData) ->
            val snapshot = snapshotCounts(usageData)
            if (snapshot.isNotEmpty()) {
                shipUsage(license, snapshot)
            }
        }
    }

    private fun shipUsage(license: LicenseV3, usageData: Map<Labels, Map<UsageKey, Int>>) {
        try {
            postUsage(license, usageData)
            // Only the shipped amounts are subtracted; usage recorded meanwhile stays counted
            val licenseUsage = usage[license] ?: return
            usageData.forEach { (labelSet, productUsage) ->
                val labelUsage = licenseUsage[labelSet] ?: return@forEach
                productUsage.forEach { (usageKey, amount) ->
                    labelUsage[usageKey]?.addAndGet(-amount)
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun snapshotCounts(counts: ConcurrentHashMap<Labels, ConcurrentHashMap<UsageKey, AtomicInteger>>): Map<Labels, Map<UsageKey, Int>> {
        val result = mutableMapOf<Labels, Map<UsageKey, Int>>()
        for ((labelSet, productUsage) in counts) {
            val map = mutableMapOf<UsageKey, Int>()
            for ((usageKey, counter) in productUsage) {
                val value = counter.get()
                // Zero and negative counts are left out, and label sets with nothing left are
                // dropped, so an idle license sends no request.
                if (value > 0) map[usageKey] = value
            }
            if (map.isNotEmpty()) result[labelSet] = map
        }
        return result
    }

    private fun postUsage(license: LicenseV3, usageData: Map<Labels, Map<UsageKey, Int>>) {
        // Returning normally counts as success, so shipUsage still subtracts the snapshot and the
        // usage is discarded without being sent.
        if (LicenseConfig.instance.utilization.shipDisabled) return

        val usageList = Usage.fromUtilizationData(license.licensee, usageData)
        val requestBody = JacksonMapper.objectMapper.writeValueAsString(
            BulkUsageRequest(
                usageList,
                UsageMetadata(productProvider.product.productName, productProvider.version, instanceId)
            )
        )

        val bulkUsageUrl = "${license.insightsServerURL}/api/orgs/${license.organisationId}/consume/bulk"
        val userAgent = "${productProvider.groupId}:${productProvider.artifactId}/${productProvider.version}"

        val request = HttpRequest.newBuilder()
            .uri(URI(bulkUsageUrl))
            .header("Authorization", "License ${license.licenseId}")
            .header("Content-Type", "application/json")
            .header("User-Agent", userAgent)
            .timeout(Duration.ofSeconds(5))
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .build()
        logger.debug("Sending request: {}", request)
        // The Authorization header carries the license id, so its value is replaced before
        // logging.
        logger.debug("Request headers: {}", request.headers().map().mapValues { (name, values) ->
            if (name.equals("Authorization", ignoreCase = true)) listOf("<redacted>") else values
        })
        logger.debug("Request body: {}", requestBody)
        val response = HttpClientProvider.httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        logger.debug("Response code: {}", response.statusCode())
        logger.debug("Response headers: {}", response.headers())
        logger.debug("Response body: {}", response.body().ifBlank { "(empty)" })
        // Only 202 counts as success; any other status, including 200, throws so that shipUsage
        // keeps the counts.
        if (response.statusCode() == HttpURLConnection.HTTP_ACCEPTED) {
            logger.info("Successfully shipped utilization data for ${license.licensee}")
        } else {
            logger.error("Failed to ship utilization data: ${response.statusCode()} - ${response.body()}")
            throw RuntimeException("Failed to ship utilization data: ${response.statusCode()} - ${response.body()}")
        }
    }

    fun shutdown() {
        // Guards against running twice, once from the shutdown hook and once from an explicit
        // call.
        if (stopped) return
        stopped = true
        scheduler.shutdown()
        try {
            // Waits up to 5 seconds for an in-flight ship to finish before interrupting it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) scheduler.shutdownNow()
        } catch (_: InterruptedException) {
            scheduler.shutdownNow()
            Thread.currentThread().interrupt()
        }
        // A final flush on the calling thread, after the scheduler has stopped.
        shipAll()
    }
}
