/*
 * Turns a Product into the view of it the given principal may see.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.products.resources.ProductResource
import org.springframework.hateoas.server.RepresentationModelAssembler

class ProductResourceAssembler(private val principal: BaristaPrincipal) :
    RepresentationModelAssembler<Product, ProductResource> {

    override fun toModel(entity: Product) = ProductResource(entity, principal)
}
