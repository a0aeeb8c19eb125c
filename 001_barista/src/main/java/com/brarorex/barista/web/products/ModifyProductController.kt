/*
 * Handles operator-only POST edits to a product. The service applies the request, and the
 * assembler turns the updated product into a config resource returned with 200. Each known failure
 * is logged at warn level with the request before it becomes an error response. Not-found gives
 * 404, an invalid request gives an empty 400, and a definition that fails to parse gives a 400
 * whose body carries the parser's message.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.domain.product.ModifyProductService
import com.brarorex.barista.domain.product.ProductNotFoundException
import com.brarorex.barista.domain.product.parser.ProductDefinitionParser
import com.brarorex.barista.web.GrumpyReason
import com.brarorex.barista.web.grumpyResponse
import com.brarorex.barista.web.products.resources.ProductConfigResource
import mu.KLogger
import mu.KotlinLogging
import org.springframework.http.MediaType.APPLICATION_JSON_VALUE
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.badRequest
import org.springframework.http.ResponseEntity.notFound
import org.springframework.http.ResponseEntity.ok
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(
    value = ["/api/products/{id}"],
    consumes = [APPLICATION_JSON_VALUE],
    produces = [APPLICATION_JSON_VALUE],
)
class ModifyProductController(
        private val service: ModifyProductService
) {
    /**
     * One logger per controller instance, named by KotlinLogging after the enclosing class.
     */
    private val log: KLogger = KotlinLogging.logger {}

    @PostMapping
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(
            @PathVariable id: Long,
            @RequestBody request: ModifyProductRequest,
            assembler: ProductConfigResourceAssembler
    ): ResponseEntity<Any> = try {
        val product = service.invoke(id, request)
        val productConfig: ProductConfigResource = assembler.toModel(product)
        ok().body(productConfig)
    } catch (e: ProductNotFoundException) {
        // The lambda builds the message only when warn logging is enabled.
        log.warn(e) { "Cannot process $request." }
        notFound().build()
    } catch (e: ModifyProductService.InvalidRequest) {
        log.warn(e) { "Cannot process $request." }
        badRequest().build()
    } catch (e: ProductDefinitionParser.InvalidDefinition) {
        log.warn(e) { "Cannot process $request." }
        badRequest().body(
            grumpyResponse(GrumpyReason.PRODUCT_PARSING_ERROR, e.message)
        )
    }
}
