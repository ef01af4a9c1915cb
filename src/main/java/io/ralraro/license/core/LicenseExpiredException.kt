/*
 * Signals an expired license, putting the license end date into its message through the shared
 * date-time formatter.
 */
package io.ralraro.license.core

import io.ralraro.license.core.internal.DateFormats
import org.joda.time.DateTime

class LicenseExpiredException(endDate: DateTime) : LicenseException("Ralraro license expired on ${DateFormats.dateTimeFormatter().print(endDate)}. Please visit the https://ralraro.io/pricing/ page to see the available plans and upgrade.")
