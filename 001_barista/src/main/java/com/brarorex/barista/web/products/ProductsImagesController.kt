/*
 * Serves the images named in product definitions, from the custom images folder or else the
 * stock images folder.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.configuration.settings.ApplicationSettings
import java.nio.file.Files
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.http.MediaType
import org.springframework.http.MediaTypeFactory
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/products-images")
class ProductsImagesController(private val applicationSettings: ApplicationSettings) {

    @GetMapping("/{name}")
    fun image(@PathVariable name: String): ResponseEntity<Resource> {
        // The custom folder is tried first, so a custom file with a stock image's name is served
        // instead of it. Only regular files count, so a missing name or a directory gives 404.
        val image = listOf(applicationSettings.customImagesConfigLocation, applicationSettings.stockImagesConfigLocation)
            .map { it.file.toPath().resolve(name) }
            .firstOrNull { Files.isRegularFile(it) }
            ?: return ResponseEntity.notFound().build()
        // The content type comes from the name's extension, e.g. logo.png gives image/png. An
        // unknown extension falls back to application/octet-stream.
        return ResponseEntity.ok()
            .contentType(MediaTypeFactory.getMediaType(name).orElse(MediaType.APPLICATION_OCTET_STREAM))
            .body(FileSystemResource(image))
    }
}
