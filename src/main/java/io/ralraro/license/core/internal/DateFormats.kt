/*
 * The date-time format used in license messages.
 */
package io.ralraro.license.core.internal

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateFormats {
    private val DATE_TIME: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

    fun dateTimeFormatter(): DateTimeFormatter = DATE_TIME
}
