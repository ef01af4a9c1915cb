/*
 * Tests LicenseResolver through the providers in TestProviders, which answer from
 * TestLicenses.byProvider under keys of the form "<priority>@<url>" and log each key they are
 * asked for in TestLicenses.asked. Each test fills the map, calls the resolver and checks either
 * the licence returned or the order in which providers were asked. The resolver caches a found
 * licence per server URL, so each test uses URL names that no other test uses, and a licence
 * cached in one test cannot answer a lookup in another.
 */
package io.ralraro.license.core

import io.ralraro.license.core.TestLicenses.expired
import io.ralraro.license.core.internal.DateFormats
import java.net.URL
import java.util.Collections
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.joda.time.DateTime
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class LicenseResolverTest {
    private val product = LicensedProduct("test-product")

    private fun url(name: String) = URL("http://localhost/$name")

    /**
     * TestLicenses is a single shared object, so entries and asked keys from one test would
     * otherwise leak into the next.
     */
    @BeforeEach
    fun reset() {
        TestLicenses.byProvider.clear()
        TestLicenses.asked.clear()
    }

    @Test
    fun `the highest priority provider wins, with the server URL asked before none`() {
        // Both providers hold a licence for the same URL; the test expects the priority 10 one and
        // expects provider 10 to be asked first.
        TestLicenses.byProvider["1@${url("both")}"] = expired()
        val high = expired().also { TestLicenses.byProvider["10@${url("both")}"] = it }
        assertSame(high, LicenseResolver.license(licenseServerUrl = url("both")))
        assertEquals("10@${url("both")}", TestLicenses.asked.first())

        // No provider has an entry for url("none"), so the expected licence comes from the
        // "1@null" entry, which shows a second round of asking with a null URL.
        val withoutUrl = expired().also { TestLicenses.byProvider["1@null"] = it }
        assertSame(withoutUrl, LicenseResolver.license(licenseServerUrl = url("none")))
    }

    @Test
    fun `a found licence is cached per public key and server URL`() {
        val first = expired().also { TestLicenses.byProvider["1@${url("first")}"] = it }
        val second = expired().also { TestLicenses.byProvider["1@${url("second")}"] = it }
        assertSame(first, LicenseResolver.license(licenseServerUrl = url("first")))
        // With the log cleared, an empty log after the repeat lookup shows it was answered without
        // asking any provider.
        TestLicenses.asked.clear()
        assertSame(first, LicenseResolver.license(licenseServerUrl = url("first")))
        assertTrue(TestLicenses.asked.isEmpty())
        // A different URL is a different cache key, so the second licence is found.
        assertSame(second, LicenseResolver.license(licenseServerUrl = url("second")))
    }

    @Test
    fun `no provider with a licence ends in LicenseNotFoundException`() {
        // No entries at all, so every provider returns null.
        assertFailsWith<LicenseNotFoundException> { LicenseResolver.license(licenseServerUrl = url("missing")) }
    }

    @Test
    fun `without a registered provider the resolver fails to start with LicenseException`() {
        val parent = javaClass.classLoader
        // Classes under io.ralraro.license.core are defined afresh from the parent's bytes, so
        // LicenseResolver is initialised again here instead of reusing the copy already loaded;
        // all other classes come from the parent.
        val isolated = object : ClassLoader(parent) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
                if (!name.startsWith("io.ralraro.license.core.")) return super.loadClass(name, resolve)
                findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!
                    .use { it.readBytes() }.let { defineClass(name, it, 0, it.size) }
            }
            // Hiding every META-INF/services file means ServiceLoader, looking through this
            // loader, finds no registered provider.
            override fun getResources(name: String) =
                if (name.startsWith("META-INF/services/")) Collections.emptyEnumeration() else super.getResources(name)
        }
        val thread = Thread.currentThread()
        val saved = thread.contextClassLoader
        thread.contextClassLoader = isolated
        // The finally block puts the saved context loader back, even on failure, so later tests
        // find their providers again.
        val failure = try {
            // Class.forName with initialize set to true runs LicenseResolver's static
            // initialisation; an exception thrown there reaches the caller wrapped in
            // ExceptionInInitializerError.
            assertFailsWith<ExceptionInInitializerError> { Class.forName(LicenseResolver::class.java.name, true, isolated) }
        } finally {
            thread.contextClassLoader = saved
        }
        // The cause's class was defined by the isolated loader, so it is a different Class object
        // from the test's LicenseException; only the class names can be compared.
        assertEquals(LicenseException::class.java.name, failure.cause!!.javaClass.name)
    }

    @Test
    fun `utilize rejects an expired and a not yet valid licence, naming the date`() {
        // The licence ended yesterday. The test expects the message to carry the end date printed
        // with the DateFormats pattern.
        val expired = expired().also { TestLicenses.byProvider["1@${url("expired")}"] = it }
        val late = assertFailsWith<LicenseExpiredException> {
            LicenseResolver.utilize(licenseServerUrl = url("expired"), product = product, feature = Feature.EXPORT)
        }
        assertContains(late.message!!, DateFormats.dateTimeFormatter().print(expired.endDate))

        // The licence starts tomorrow, so utilize should reject it as not yet valid and name its
        // start date.
        val early = LicenseV1(DateTime.now().plusDays(1), DateTime.now().plusYears(1))
        TestLicenses.byProvider["1@${url("early")}"] = early
        val notYet = assertFailsWith<LicenseNotYetValidException> {
            LicenseResolver.utilize(licenseServerUrl = url("early"), product = product, feature = Feature.EXPORT)
        }
        assertContains(notYet.message!!, DateFormats.dateTimeFormatter().print(early.startDate))
    }
}
