/*
 * When a product has this name, OrderSummaryResource shows the order's stored productName instead.
 */
package com.brarorex.barista.web.orders.resources

const val LEGACY_DELETED_PRODUCT_NAME = "LEGACY_DELETED_PRODUCT"
