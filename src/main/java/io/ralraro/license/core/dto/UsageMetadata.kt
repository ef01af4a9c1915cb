/*
 * Names the product, its version and the shipping instance in a bulk usage request.
 */
package io.ralraro.license.core.dto

import java.util.UUID

data class UsageMetadata(val product: String, val productVersion: String, val instanceId: UUID)
