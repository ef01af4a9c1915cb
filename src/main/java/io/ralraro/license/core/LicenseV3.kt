/*
 * A license that also names its licensee, its organisation and the insights server that its
 * feature usage is shipped to.
 */
package io.ralraro.license.core

import org.joda.time.DateTime

data class LicenseV3(
    override val startDate: DateTime,
    override val endDate: DateTime,
    val licensee: String,
    val licenseId: String,
    val organisationId: String,
    val insightsServerURL: String
) : LicenseV1(startDate, endDate)
