/*
 * The one HTTP client that the shipper and the poller share.
 */
package io.ralraro.license.core.utilization

import java.net.http.HttpClient

object HttpClientProvider {
    val httpClient: HttpClient = HttpClient.newHttpClient()
}
