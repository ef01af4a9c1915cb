/*
 * Holds fixed version and build metadata for the license core library, assigned once in the
 * object's init block; describe returns the version prefixed with v.
 */
package io.ralraro.license.core

/**
 * Version and build information.
 */
object VersionInfo {
    val version: String
    val gitCommit: String
    val gitShortCommit: String
    val group: String
    val name: String

    init {
        version = "0.9.1"
        gitCommit = "293168bd8fb61893fc8bc8f7ed1fc6773dd6f271"
        gitShortCommit = "293168bd"
        group = "io.ralraro.license"
        name = "core"
    }

    fun describe(): String {
        return "v$version"
    }
}
