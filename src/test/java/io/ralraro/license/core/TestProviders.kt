/*
 * Test providers, registered through META-INF/services as a product registers its own. The
 * licence providers hand out what a test puts into TestLicenses under "<priority>@<url>".
 */
package io.ralraro.license.core

import io.ralraro.license.core.providers.LicenseLoaderContext
import io.ralraro.license.core.providers.LicenseProvider
import io.ralraro.license.core.providers.LicensedProductProvider
import java.security.PublicKey
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.joda.time.DateTime

/**
 * The providers are created through ServiceLoader rather than by the tests, so this shared object
 * is how a test tells them what to return and learns what they were asked.
 */
object TestLicenses {
    val byProvider: MutableMap<String, LicenseV1> = ConcurrentHashMap()
    val asked: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Began a year ago and ended yesterday, so utilize rejects it as expired; resolution tests use
     * it only as a distinct instance.
     */
    fun expired() = LicenseV1(DateTime.now().minusYears(1), DateTime.now().minusDays(1))
}

open class TestLicenseProvider(override val priority: Int) : LicenseProvider {
    override val describe = "test provider $priority"
    override val resourcePath: String? = null

    override fun license(publicKey: PublicKey, context: LicenseLoaderContext): LicenseV1? {
        // A null context.url formats as "null", so "1@null" answers a lookup made without a URL.
        val key = "$priority@${context.url}"
        // Every key is logged, including misses, in the order asked.
        TestLicenses.asked.add(key)
        return TestLicenses.byProvider[key]
    }
}

/**
 * Gives ServiceLoader classes with no-argument constructors, which it needs, for priorities 1 and
 * 10.
 */
class LowPriorityProvider : TestLicenseProvider(1)
class HighPriorityProvider : TestLicenseProvider(10)

class TestProductProvider : LicensedProductProvider {
    override val product = LicensedProduct("test-product")
    override val version = "1.0"
    override val groupId = "io.ralraro.test"
    override val artifactId = "test-product"
}

enum class Feature { EXPORT, IMPORT }
