/*
 * Resolves a verified license by asking service-loaded providers in descending priority and
 * caching each result per public key and license server URL for five minutes. licenseWithLocation
 * holds the cache logic and delegates lookups to findLicense, which throws
 * LicenseNotFoundException when no provider returns a license. The utilize overloads resolve a
 * license, call its utilize for the product, and record feature usage only for LicenseV3 licenses.
 * Provider discovery and the insights URL are fixed when the object is first initialized.
 */
package io.ralraro.license.core

import io.ralraro.license.core.internal.LicenseKeys
import io.ralraro.license.core.internal.LicenseUtilizer
import io.ralraro.license.core.providers.LicenseLoaderContext
import io.ralraro.license.core.providers.LicenseProvider
import java.net.URL
import java.security.PublicKey
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import org.joda.time.DateTime
import org.joda.time.Duration
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LicenseResolver {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * License providers in order of priority, highest first. Throws if there are none.
     */
    val providersInPriority: List<LicenseProvider> =
        ServiceLoader.load(LicenseProvider::class.java)
            .sortedByDescending { it.priority }

    /**
     * Runs on first access to the object, so an empty provider list makes the object's
     * initialization fail.
     */
    init {
        if (providersInPriority.isEmpty()) {
            throw LicenseException("No license providers found. Please ensure that at least one implementation of LicenseProvider is available.")
        } else {
            for (provider in providersInPriority) {
                logger.info("Found license provider ${provider.javaClass} (priority ${provider.priority}): ${provider.describe}")
            }
        }
    }

    /**
     * An entry is reused while its timestamp plus this duration is after now; a license cached at
     * 10:00 is reused until just before 10:05.
     */
    internal val cacheDuration = Duration.standardMinutes(5)

    /**
     * Data class equality keeps one entry per key and URL pair, with a null URL forming its own
     * entry.
     */
    private data class CacheKey(val publicKey: PublicKey, val licenseServerUrl: URL?)
    private data class CacheValue(val license: LicenseWithProvider, val timestamp: DateTime)

    /**
     * ConcurrentHashMap.compute updates each key atomically, so concurrent callers for one key do
     * not fetch in parallel.
     */
    private val cache: MutableMap<CacheKey, CacheValue> = ConcurrentHashMap()

    private val utilizer = LicenseUtilizer()

    data class LicenseWithProvider(val license: LicenseV1, val provider: LicenseProvider)

    /**
     * Read once from the system property; a malformed value makes URL construction throw during
     * initialization.
     */
    val insightsServerUrl: URL = URL(System.getProperty("ralraro.insights.url") ?: "https://insights.ralraro.io")

    fun utilize(
        publicKey: PublicKey = LicenseKeys.defaultPublicKey(),
        licenseServerUrl: String? = null,
        product: LicensedProduct,
        feature: Enum<*>,
        labels: Set<String> = setOf()
    ) {
        // A null string stays null, which skips the server lookup; this default differs from
        // license, whose URL defaults to insightsServerUrl.
        utilize(publicKey, licenseServerUrl?.let { URL(it) }, product, feature, labels)
    }

    fun utilize(
        publicKey: PublicKey = LicenseKeys.defaultPublicKey(),
        licenseServerUrl: URL? = null,
        product: LicensedProduct,
        feature: Enum<*>,
        labels: Set<String> = setOf()
    ) {
        // Every resolved license gets utilize(product); only LicenseV3 instances also have the
        // feature and labels recorded.
        val license = license(publicKey, licenseServerUrl)
        license.utilize(product)
        if (license is LicenseV3) {
            utilizer.record(license, feature, labels)
        }
    }

    fun license(publicKey: PublicKey = LicenseKeys.defaultPublicKey(), licenseServerUrl: String?): LicenseV1 {
        return license(publicKey, licenseServerUrl?.let { URL(it) })
    }

    /**
     * Finds a valid license using the [providersInPriority] in order of priority.
     */
    fun license(
        publicKey: PublicKey = LicenseKeys.defaultPublicKey(),
        licenseServerUrl: URL? = insightsServerUrl
    ): LicenseV1 {
        return licenseWithLocation(publicKey, licenseServerUrl).license
    }

    fun licenseWithLocation(publicKey: PublicKey = LicenseKeys.defaultPublicKey(), licenseServerUrl: URL? = insightsServerUrl): LicenseWithProvider {
        // Captured once, so the expiry check and the new entry's timestamp use the same instant.
        val now = DateTime.now()

        val cacheKey = CacheKey(publicKey, licenseServerUrl)

        val value = cache.compute(cacheKey) { key: CacheKey, value: CacheValue? ->
            // Use the value if it's not expired.

            if (value != null && value.timestamp.plus(cacheDuration).isAfter(now)) {
                logger.trace("Using cached license for key: {}", key)
                value
            } else {
                // If the server URL is not provided, no license is retrieved from the server.
                if (licenseServerUrl == null) {
                    logger.info("License server URL is not provided. Skipping license retrieval from the server.")
                }

                logger.info("Retrieving license for key: {}", key)

                // Retrieve a new license and cache it; when none comes with the server URL, ask
                // again without it.

                val v =
                    if (licenseServerUrl == null) null else try { findLicense(licenseServerUrl, publicKey) } catch (_: LicenseNotFoundException) { null }

                val verified: LicenseWithProvider =
                    v ?: findLicense(null, publicKey)

                CacheValue(verified, now)
            }
        }
        logger.trace("Returning cached license for key: {}", cacheKey)
        // The remapping lambda never yields null, so compute always returns an entry here.
        return value!!.license
    }

    /**
     * Builds a context from the URL and the current time, then takes the first provider in
     * priority order whose license call returns non-null.
     */
    internal fun findLicense(url: URL?, publicKey: PublicKey): LicenseWithProvider {
        val now = DateTime.now()
        val context = LicenseLoaderContext(url, now)
        val provider = providersInPriority.firstOrNull { it.license(publicKey, context) != null }

        if (provider != null) {
            logger.info("Using license provider: ${provider.javaClass} - ${provider.describe}")
        } else {
            logger.warn("No license provider found. Using Ralraro without a license is not recommended. Please visit the https://ralraro.io/pricing/ page to see the available plans and upgrade..")
        }

        // The chosen provider is asked again for the license that is returned.
        val v = provider?.license(publicKey, context)
        val s = provider?.resourcePath

        // When no provider matched, v is null, so the warning above is followed by this exception.
        if (v != null) {
            return LicenseWithProvider(v, provider)
        } else {
            throw LicenseNotFoundException("Ralraro could not find a valid license. Please visit the https://ralraro.io/pricing/ page to see the available plans and upgrade.")
        }
    }
}
