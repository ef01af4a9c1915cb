/*
 * Turns any Hoplite ConfigFailure into a default value from the supplied function.
 */
package io.ralraro.license.core.util

import com.sksamuel.hoplite.ConfigFailure

class LoadFailureFallback(private val defaultValue: () -> Any?) : (ConfigFailure) -> Any? {
    override fun invoke(failure: ConfigFailure): Any? {
        // The failure's contents are ignored, and the supplier runs again on every call.
        return defaultValue()
    }
}
