/*
 * What a provider is told when asked for a license: the license server URL, if any, and the time.
 */
package io.ralraro.license.core.providers

import java.net.URL
import org.joda.time.DateTime

data class LicenseLoaderContext(val url: URL?, val now: DateTime)
