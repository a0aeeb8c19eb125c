/*
 * Creates a product inside a room on an operator-only POST to /api/rooms/{id}/products. The
 * service builds the product from the room id and the request. A fresh ProductResourceAssembler
 * bound to the authenticated principal renders it, and the result returns with 200. Each domain
 * failure the service raises maps to its own status, with structured error bodies for limit and
 * parsing failures.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.domain.product.SubmitProductService
import com.brarorex.barista.domain.product.SubmitProductService.InvalidRequest
import com.brarorex.barista.domain.product.SubmitProductService.MiniRoomProductsLimitReached
import com.brarorex.barista.domain.product.SubmitProductService.RoomNotFound
import com.brarorex.barista.domain.product.parser.ProductDefinitionParser.InvalidDefinition
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.GrumpyReason
import com.brarorex.barista.web.grumpyResponse
import com.brarorex.barista.web.products.resources.ProductResource
import org.springframework.http.MediaType.APPLICATION_JSON_VALUE
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.badRequest
import org.springframework.http.ResponseEntity.notFound
import org.springframework.http.ResponseEntity.ok
import org.springframework.http.ResponseEntity.unprocessableContent
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(
        value = ["/api/rooms/{id}/products"],
        consumes = [APPLICATION_JSON_VALUE],
        produces = [APPLICATION_JSON_VALUE],
)
class SubmitProductController(
        private val service: SubmitProductService,
) {

    @PostMapping
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(
            @AuthenticationPrincipal principal: BaristaPrincipal,
            @PathVariable id: Long,
            @RequestBody request: SubmitProductRequest,
    ): ResponseEntity<Any> = try {

        // The principal is not passed to the service; it only shapes the resource, through the
        // assembler.
        val product: Product = service.invoke(id, request)

        // A new assembler is built on every call because its constructor needs the current
        // principal.
        val productResource: ProductResource = ProductResourceAssembler(principal).toModel(product)

        ok().body(productResource)
    } catch (ex: InvalidRequest) {
        badRequest().build()
    } catch (ex: RoomNotFound) {
        notFound().build()
    } catch (ex: MiniRoomProductsLimitReached) {
        unprocessableContent().body(
                grumpyResponse(GrumpyReason.MINI_ROOM_PRODUCTS_LIMIT_EXCEEDED)
        )
    } catch (ex: InvalidDefinition) {
        badRequest().body(
                grumpyResponse(GrumpyReason.PRODUCT_PARSING_ERROR, ex.message)
        )
    }
}
