/*
 * Signals a license whose validity period has not begun, putting the start date into its message
 * through the shared date-time formatter.
 */
package io.ralraro.license.core

import io.ralraro.license.core.internal.DateFormats
import org.joda.time.DateTime

class LicenseNotYetValidException(startDate: DateTime) : LicenseException("Ralraro license is not valid yet. License starts on ${DateFormats.dateTimeFormatter().print(startDate)}. Please visit the https://ralraro.io/pricing/ page to see the available plans and upgrade.")
