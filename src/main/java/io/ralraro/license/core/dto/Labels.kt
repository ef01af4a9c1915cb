/*
 * A set of labels that usage is counted under.
 */
package io.ralraro.license.core.dto

data class Labels(val labels: Set<String>)
