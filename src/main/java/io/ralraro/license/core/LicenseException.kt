/*
 * Base of the license errors raised by the resolver and the validity-period check.
 */
package io.ralraro.license.core

open class LicenseException(message: String) : RuntimeException(message)
