/*
 * Renders the HATEOAS models (RepresentationModel, CollectionModel, PagedModel) as HAL, also for
 * application/json. Spring HATEOAS registers its HAL mappers only on a Jackson 3 converter, while
 * MVC uses the Jackson 2 one (spring.http.converters.preferred-json-mapper=jackson2), so this adds a
 * HAL converter restricted to those models in front. Like the primary ObjectMapper it omits null
 * properties and writes dates as timestamps.
 */
package com.brarorex.barista.configuration

import com.fasterxml.jackson.annotation.JsonInclude
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.mediatype.hal.HalMediaTypeConfiguration
import org.springframework.hateoas.server.mvc.TypeConstrainedJacksonJsonHttpMessageConverter
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import tools.jackson.databind.cfg.DateTimeFeature
import tools.jackson.databind.json.JsonMapper

@Configuration
class HypermediaConverterConfiguration {

    @Bean
    fun halMessageConverterConfigurer(hal: HalMediaTypeConfiguration, mapper: JsonMapper) = object : WebMvcConfigurer {
        override fun extendMessageConverters(converters: MutableList<HttpMessageConverter<*>>) {
            val halMapper = hal.configureJsonMapper(mapper.rebuild())
                .changeDefaultPropertyInclusion { it.withValueInclusion(JsonInclude.Include.NON_NULL) }
                .enable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
                .build()
            converters.add(0, TypeConstrainedJacksonJsonHttpMessageConverter(RepresentationModel::class.java, hal.mediaTypes, halMapper))
        }
    }
}
