/*
 * Checked exception naming a product id that was not found.
 */
package com.brarorex.barista.domain.product;

public class ProductNotFoundException extends Exception {

  public ProductNotFoundException(Long id) {
    super(String.format("No product found with id=%s", id));
  }

}
