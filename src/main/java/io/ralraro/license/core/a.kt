/*
 * The property source that LicenseConfig loads from: the JVM's system properties, read on each
 * call, so -Dralraro.license.utilization.shipDisabled=true sets that field.
 */
package io.ralraro.license.core

import com.sksamuel.hoplite.PropertySource

object a {
    fun n(): PropertySource = PropertySource.map(System.getProperties().stringPropertyNames().associateWith { System.getProperty(it) })
}
