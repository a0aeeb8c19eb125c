/*
 * Sets the largest accepted upload (one file and the whole request) from file-upload-max-size,
 * and parses sizes such as "100MB" into bytes.
 */
package com.brarorex.barista.configuration

import com.brarorex.barista.configuration.settings.ApplicationSettings
import jakarta.servlet.MultipartConfigElement
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.util.unit.DataSize

@Configuration
class FileUploadConfiguration {

    @Bean
    fun multipartConfigElement(applicationSettings: ApplicationSettings): MultipartConfigElement {
        val maxSize = parseSize(applicationSettings.fileUploadMaxSize)
        return MultipartConfigElement("", maxSize, maxSize, 0)
    }

    companion object {
        // "100MB" gives 104857600; a number without a unit is bytes
        fun parseSize(size: String): Long = DataSize.parse(size).toBytes()
    }
}
