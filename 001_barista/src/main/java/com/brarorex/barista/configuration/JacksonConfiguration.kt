/*
 * Supplies the primary ObjectMapper, with Kotlin and java.time support, so it wins whenever Spring
 * injects a mapper by type.
 */
package com.brarorex.barista.configuration

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.kotlinModule
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary

@Configuration
class JacksonConfiguration {
    /**
     * Views include unannotated properties, empty beans serialize instead of failing, duplicate
     * keys in a JSON tree are rejected, and nulls for primitives become defaults.
     */
    @Bean
    @Primary
    fun objectMapper(): ObjectMapper =
        JsonMapper.builder()
            .addModule(kotlinModule())
            .addModule(JavaTimeModule())
            .configure(MapperFeature.DEFAULT_VIEW_INCLUSION, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, true)
            .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false)
            .build()
            .apply {
                // Set after building, so serialized objects omit null-valued properties unless
                // overridden.
                setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            }
}
