/*
 * The name, description, image and cost that the cover, binding and packaging options share. The
 * name is validated, an image that is blank after trimming becomes null, and a missing cost zero.
 */
package com.brarorex.barista.domain.product.attributes;

import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

public abstract class PricedOption {

  private final String name;

  private final String description;

  private final String image;

  private final BigDecimal cost;

  protected PricedOption(String name, String description, String image, BigDecimal cost) {
    AttributeValidator.validateText("Option name", name);
    this.name = name;
    this.description = description;
    this.image = AttributeValidator.image(image);
    this.cost = cost != null ? cost : BigDecimal.ZERO;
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

  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("description", description)
      .add("image", image)
      .add("cost", cost);
  }

  @Override
  public String toString() {
    return toStringHelper().toString();
  }
}
