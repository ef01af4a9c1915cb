/*
 * Counts usage events and periodically sends them to each license's insights server. Counts live
 * in a nested concurrent map keyed by license, label set and usage key, and record increments
 * them. A single daemon scheduler runs shipQuietly at a configured fixed rate. Each run snapshots
 * positive counts per license, POSTs them, and on success subtracts exactly what was sent, so
 * events recorded during the send survive. Failures are swallowed and the counts wait for the next
 * round. close stops the scheduler and then ships once more, and a JVM shutdown hook calls close.
 */
package io.ralraro.license.core.usage

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.license.core.dto.BulkUsageRequest
import io.ralraro.license.core.dto.Labels
import io.ralraro.license.core.dto.Usage
import io.ralraro.license.core.dto.UsageMetadata
import io.ralraro.license.core.providers.LicensedProductProvider
import io.ralraro.license.core.util.LicenseConfig
import io.ralraro.license.core.usage.json.JsonMapperFactory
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

/**
 * Accumulates usage counts per license and periodically ships them
 * to the license's insights server on a background daemon thread.
 */
class UtilizationReporter(private val provider: LicensedProductProvider, val clientName: String) : AutoCloseable {
    /**
     * Generated once per reporter and sent as the session in every request's metadata.
     */
    val sessionId: UUID = UUID.randomUUID()

    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Thread-safe accumulation map:
     * license -> labels -> usage key -> count
     */
    private val usageByLicense: MutableMap<LicenseV3, ConcurrentHashMap<Labels, ConcurrentHashMap<UsageKey, AtomicInteger>>> =
        ConcurrentHashMap()
    /**
     * The thread is a daemon, so the reporter never keeps the JVM alive by itself.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(::newDaemonThread)

    @Volatile
    private var closed: Boolean = false

    init {
        // scheduleAtFixedRate cancels all later runs once a run throws, so the task goes through
        // shipQuietly, which catches exceptions.
        scheduler.scheduleAtFixedRate(
            { shipQuietly() },
            LicenseConfig.getInstance().utilization.shipInitialDelaySeconds,
            LicenseConfig.getInstance().utilization.shipPeriodSeconds,
            TimeUnit.SECONDS
        )

        // Flush pending usage on JVM shutdown
        try {
            // Registration can throw, for example once shutdown is already under way, and that
            // exception is ignored.
            Runtime.getRuntime().addShutdownHook(Thread {
                closeOnShutdown()
            })
        } catch (e: Exception) {
        }
    }

    companion object {
        private fun newDaemonThread(r: Runnable): Thread {
            return Thread(r).apply { isDaemon = true }
        }
    }

    /**
     * Record a single usage data point for the given license, labels, mode, product and protocol.
     */
    @Synchronized
    fun record(
        license: LicenseV3,
        mode: Enum<*>,
        tags: Set<String>,
        product: LicensedProduct,
        protocol: RalraroProtocol?
    ) {
        // Inner maps are created lazily, and licenses that compare equal share one entry.
        val bySpec = usageByLicense.computeIfAbsent(license) { ConcurrentHashMap() }
        val byMode = bySpec.computeIfAbsent(Labels(tags)) { ConcurrentHashMap() }

        // An enum constant whose toString gives TEST is stored with useMode test.
        val key = UsageKey(
            product = product,
            useMode = mode.toString().lowercase(),
            specProtocol = protocol
        )
        // The counter starts at 0, so the first record of a key leaves it at 1.
        val counter = byMode.computeIfAbsent(key) { AtomicInteger() }
        counter.incrementAndGet()
    }

    /**
     * Not synchronized with record; the atomic counters and the subtraction in ship keep
     * concurrent increments from being lost.
     */
    fun shipAll() {
        for ((license, labelEntry) in usageByLicense) {
            val usage = snapshot(labelEntry)
            if (usage.isNotEmpty()) ship(license, usage)
        }
    }

    /**
     * Counts are subtracted only after sendUsage returns normally. For example, 5 are sent and 2
     * more are recorded meanwhile, so the counter is 7; subtracting 5 leaves 2 for the next round.
     * If sendUsage throws, nothing is subtracted.
     */
    private fun ship(license: LicenseV3, usage: Map<Labels, Map<UsageKey, Int>>) {
        try {
            sendUsage(license, usage)
            val targetMap = usageByLicense[license] ?: return
            for ((spec, modeMap) in usage) {
                val protoMap = targetMap[spec] ?: continue
                for ((key, deltaUsage) in modeMap) {
                    protoMap[key]?.addAndGet(-deltaUsage)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Copies current values, keeping only positive counters and omitting label groups with none.
     * Counters left at 0 after shipping stay in the map but are skipped here.
     */
    private fun snapshot(source: ConcurrentHashMap<Labels, ConcurrentHashMap<UsageKey, AtomicInteger>>): Map<Labels, Map<UsageKey, Int>> {
        val result = linkedMapOf<Labels, Map<UsageKey, Int>>()
        for ((labels, features) in source) {
            val usageOfFeatures = linkedMapOf<UsageKey, Int>()
            for ((featureKey, count) in features) {
                val v = count.get()
                if (v > 0) usageOfFeatures[featureKey] = v
            }
            if (usageOfFeatures.isNotEmpty()) {
                result[labels] = usageOfFeatures
            }
        }
        return result
    }

    private fun shipQuietly() {
        try {
            shipAll()
        } catch (e: Exception) {
        }
    }

    private fun sendUsage(license: LicenseV3, usage: Map<Labels, Map<UsageKey, Int>>) {
        // Returning normally here means ship still subtracts the counts, so usage is discarded
        // while shipping is disabled.
        if (LicenseConfig.getInstance().utilization.shipDisabled) return

        val usages = Usage.fromUtilizationData(usage)
        val objectMapper: ObjectMapper = JsonMapperFactory.objectMapper()
        val requestBody = BulkUsageRequest(
            usages, metadata = UsageMetadata(
                product = provider.product.productName,
                productVersion = provider.version,
                session = sessionId,
                operatingSystemName = System.getProperty("os.name"),
                operatingSystemVersion = System.getProperty("os.version"),
                operatingSystemArchitecture = System.getProperty("os.arch"),
                javaVersion = (System.getProperty("java.runtime.version") ?: System.getProperty("java.vm.version")
                ?: System.getProperty("java.version"))!!,
                javaVendor = (System.getProperty("java.vendor") ?: System.getProperty("java.vm.vendor"))!!,
                client = clientName
            )
        )
        val jsonBody = objectMapper.writeValueAsString(requestBody)
        // Takes the form groupId:artifactId/version.
        val userAgent = "${provider.groupId}:${provider.artifactId}/${provider.version}"
        // The license id goes in the Authorization header, and the request times out after 5
        // seconds.
        val request = HttpRequest.newBuilder()
            .uri(URI("${license.insightsServerURL}/api/orgs/${license.organisationId}/consume/bulk"))
            .header("Authorization", "License ${license.licenseId}")
            .header("Content-Type", "application/json")
            .header("User-Agent", userAgent)
            .timeout(Duration.ofSeconds(5))
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .build()

        logger.debug("Sending request: {}", request)
        // The Authorization header is left out of the debug log.
        logger.debug("Request headers: {}", request.headers().map().filterKeys { !it.equals("Authorization", ignoreCase = true) })
        logger.debug("Request body: {}", jsonBody)

        val response = HttpClientHolder.httpClient().send(request, HttpResponse.BodyHandlers.ofString())
        logger.debug("Response code: {}", response.statusCode())
        logger.debug("Response headers: {}", response.headers())
        logger.debug("Response body: {}", response.body().ifBlank { "(empty)" })

        // Only 202 counts as success; any other status, including 200, throws so the counts are
        // kept for a retry.
        if (response.statusCode() == 202) {
            logger.info("Successfully shipped utilization data for " + license.licensee)
            return
        } else {
            logger.error("Failed to ship utilization data: ${response.statusCode()} - ${response.body()}")
            throw RuntimeException("Failed to ship utilization data: ${response.statusCode()} - ${response.body()}")
        }
    }

    override fun close() {
        // A call that sees the flag already set returns early, so a close followed by the shutdown
        // hook ships only once.
        if (closed) return
        closed = true

        scheduler.shutdown()
        try {
            // Waits up to 5 seconds for a running ship, then interrupts it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow()
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt status that catching InterruptedException cleared.
            scheduler.shutdownNow()
            Thread.currentThread().interrupt()
        }

        // A final ship on the calling thread, after the scheduler has been stopped, so any usage
        // left unsent is attempted once more.
        shipAll()
    }

    private fun closeOnShutdown() {
        close()
    }
}
