/*
 * Turns a Product into its configuration view, with the definition as stored.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.web.products.resources.ProductConfigResource
import org.springframework.hateoas.server.RepresentationModelAssembler

class ProductConfigResourceAssembler : RepresentationModelAssembler<Product, ProductConfigResource> {

    override fun toModel(entity: Product) = ProductConfigResource(entity)
}
