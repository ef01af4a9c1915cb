/*
 * A license with a validity period; utilize checks that the current time lies within it.
 */
package io.ralraro.license.core

import org.joda.time.DateTime

open class LicenseV1(open val startDate: DateTime, open val endDate: DateTime) {

    fun utilize(product: LicensedProduct) {
        val now = DateTime.now()
        if (now.isBefore(startDate)) throw LicenseNotYetValidException(startDate)
        if (now.isAfter(endDate)) throw LicenseExpiredException(endDate)
    }
}
