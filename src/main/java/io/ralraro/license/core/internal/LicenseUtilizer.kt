/*
 * Joins LicenseResolver to UtilizationShipper: on first use it loads the product's
 * LicensedProductProvider through ServiceLoader and creates one shipper for it, then records each
 * feature used under a LicenseV3.
 */
package io.ralraro.license.core.internal

import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.providers.LicensedProductProvider
import io.ralraro.license.core.utilization.UtilizationShipper
import java.util.ServiceLoader

class LicenseUtilizer {
    private val productProvider: LicensedProductProvider by lazy {
        ServiceLoader.load(LicensedProductProvider::class.java).first()
    }

    private val shipper: UtilizationShipper by lazy { UtilizationShipper(productProvider) }

    fun record(license: LicenseV3, feature: Enum<*>, labels: Set<String>) {
        shipper.recordUsage(license, feature, labels, productProvider.product)
    }
}
