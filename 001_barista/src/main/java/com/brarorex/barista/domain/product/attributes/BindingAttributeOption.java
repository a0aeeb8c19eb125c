/*
 * One value a binding attribute offers, with an optional description, image and cost.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.math.BigDecimal;

public class BindingAttributeOption extends PricedOption {

  @JsonCreator
  public BindingAttributeOption(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("image") String image,
    @JsonProperty("cost") BigDecimal cost) {
    super(name, description, image, cost);
  }
}
