/*
 * Provides one shared Jackson ObjectMapper with Joda-Time support that writes dates as text, not
 * numeric timestamps.
 */
package io.ralraro.license.core.utilization.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.datatype.joda.JodaModule
import java.util.TimeZone

object JacksonMapper {
    private val MAPPER: ObjectMapper = with(JsonMapper.builder()) {
        addModule(JodaModule())
        configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        // The JVM default time zone is read once, when this object is initialized.
        defaultTimeZone(TimeZone.getDefault())
        build()
    }

    val objectMapper: ObjectMapper get() = MAPPER
}
