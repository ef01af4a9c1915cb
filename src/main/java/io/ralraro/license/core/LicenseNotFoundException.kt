/*
 * Signals that no license provider returned a license.
 */
package io.ralraro.license.core

class LicenseNotFoundException(message: String) : LicenseException(message)
