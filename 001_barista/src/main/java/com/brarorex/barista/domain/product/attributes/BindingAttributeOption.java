/*
 * One value a binding attribute offers, with an optional description, image and cost. The JSON
 * factory validates the name and trims the image.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

public class BindingAttributeOption {

  private final String name;

  private final String description;

  private final String image;

  private final BigDecimal cost;

  public BindingAttributeOption(String name, String description, String image, BigDecimal cost) {
    this.name = name;
    this.description = description;
    this.image = image;
    this.cost = cost;
  }

  /**
   * A missing cost becomes zero, and an image that is blank after trimming becomes null.
   */
  @JsonCreator
  public static BindingAttributeOption of(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("image") String image,
    @JsonProperty("cost") BigDecimal cost) {
    AttributeValidator.validateText("Option name", name);
    return new BindingAttributeOption(name, description, AttributeValidator.image(image), cost != null ? cost : BigDecimal.ZERO);
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getImage() {
    return image;
  }

  public BigDecimal getCost() {
    return cost;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("description", description)
      .add("image", image)
      .add("cost", cost)
      .toString();
  }
}
