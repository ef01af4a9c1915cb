/*
 * Holds the license settings, the insights server URL and the utilization shipping schedule, and
 * loads them through Hoplite from the property source returned by n() and classpath resources. The
 * loaded object is shared through a single lazily built instance, whose var fields stay mutable
 * for every caller.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package io.ralraro.license.core.util

import com.sksamuel.hoplite.ClasspathResourceLoader.Companion.toClasspathResourceLoader
import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.ConfigSource
import com.sksamuel.hoplite.fp.getOrElse
import io.ralraro.license.core.a.n
import java.net.URL

/**
 * These constructor defaults apply to any field the sources leave out, and to the whole object
 * when loading fails.
 */
data class LicenseConfig(

    var insightsServerUrl: URL = URL("https://insights.ralraro.io"),
    var utilization: UtilizationConfig = UtilizationConfig() // Utilization reporter configs

) {
    /**
     * By default shipping waits 90 seconds, then repeats every 60 seconds.
     */
    data class UtilizationConfig(

        var shipPeriodSeconds: Long = 60L,
        var shipInitialDelaySeconds: Long = 90L,

        var shipDisabled: Boolean = false // disable utilization reporting (data shipping)
    )

    companion object {

        /**
         * Kotlin's default lazy is synchronized, so load runs once, on first access.
         */
        val instance: LicenseConfig by lazy { load() }

        // Falls back to the default configuration when loading fails
        fun load(): LicenseConfig =
            ConfigLoaderBuilder.default()
                .addPropertySource(n())
                .withExplicitSealedTypes()
                .build()
                .loadConfig(
                    LicenseConfig::class,
                    emptyList(),
                    emptyList(),
                    "ralraro.license",
                    ConfigSource::class.java.toClasspathResourceLoader()
                )
                .getOrElse { LicenseConfig() }
    }
}
