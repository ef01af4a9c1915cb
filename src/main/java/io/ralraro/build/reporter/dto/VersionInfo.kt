/*
 * Holds the same build metadata as the api-client object but for the dto module, with only name
 * differing.
 */
package io.ralraro.build.reporter.dto

public object VersionInfo {
    public val version: String = "0.2.15"
    public val gitCommit: String = "b2453b2bae0d117fe941b78f7ddc70b39aad95bd"
    public val gitShortCommit: String = "b2453b2b"
    public val group: String = "io.ralraro.build-reporter"
    public val name: String = "dto"

    /**
     * Returns "v0.2.15"; commit and name are left out.
     */
    public fun describe(): String = "v$version"
}
