/*
 * Holds an order's paper stock size, color and optional type as columns embedded in the owning
 * entity.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
data class PaperStock(
    @Column(name = "paper_stock_size")
    var size: String,

    @Column(name = "paper_stock_color")
    var color: String,

    @Column(name = "paper_stock_type")
    var type: String? = null,
)
