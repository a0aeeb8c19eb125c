/*
 * One front cover a product offers, with an optional description, image and cost, and whether
 * text can be printed on it. The JSON factory validates the name and trims the image.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

public class FrontCoverOption {

  private final String name;

  private final String description;

  private final String image;

  private final BigDecimal cost;

  private final boolean printable;

  public FrontCoverOption(String name, String description, String image, BigDecimal cost, boolean printable) {
    this.name = name;
    this.description = description;
    this.image = image;
    this.cost = cost;
    this.printable = printable;
  }

  /**
   * A missing cost becomes zero and a missing printable flag false; an image that is blank after
   * trimming becomes null.
   */
  @JsonCreator
  public static FrontCoverOption of(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("image") String image,
    @JsonProperty("cost") BigDecimal cost,
    @JsonProperty("printable") Boolean printable) {
    AttributeValidator.validateText("Option name", name);
    return new FrontCoverOption(
      name,
      description,
      AttributeValidator.image(image),
      cost != null ? cost : BigDecimal.ZERO,
      printable != null && printable);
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

  public boolean isPrintable() {
    return printable;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("description", description)
      .add("image", image)
      .add("cost", cost)
      .add("printable", printable)
      .toString();
  }
}
