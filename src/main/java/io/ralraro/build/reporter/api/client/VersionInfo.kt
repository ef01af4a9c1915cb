/*
 * Holds fixed build metadata as constants, with each getter's JVM name pinned so Java callers get
 * stable accessor names.
 */
package io.ralraro.build.reporter.api.client

object VersionInfo {
    @get:JvmName("getVersion")
    val version = "0.2.25"
    @get:JvmName("getGitCommit")
    val gitCommit = "71699347381a9e881e117f188a7a684d2380cd90"
    @get:JvmName("getGitShortCommit")
    val gitShortCommit = "71699347"
    @get:JvmName("getGroup")
    val group = "io.ralraro.build-reporter"
    @get:JvmName("getName")
    val name = "api-client"
    /**
     * Returns a literal string rather than reading version, so it does not follow edits to that
     * property.
     */
    fun describe(): String = "v0.2.25"
}
