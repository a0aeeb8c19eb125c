/*
 * One packaging a product offers, with an optional description, image and cost, and whether an
 * order gives a number of items per set. The JSON factory validates the name and trims the image.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

public class PackagingOption {

  private final String name;

  private final String description;

  private final String image;

  private final BigDecimal cost;

  private final boolean showItemsPerSet;

  public PackagingOption(String name, String description, String image, BigDecimal cost, boolean showItemsPerSet) {
    this.name = name;
    this.description = description;
    this.image = image;
    this.cost = cost;
    this.showItemsPerSet = showItemsPerSet;
  }

  /**
   * A missing cost becomes zero and a missing showItemsPerSet flag false; an image that is blank
   * after trimming becomes null.
   */
  @JsonCreator
  public static PackagingOption of(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("image") String image,
    @JsonProperty("cost") BigDecimal cost,
    @JsonProperty("showItemsPerSet") Boolean showItemsPerSet) {
    AttributeValidator.validateText("Option name", name);
    return new PackagingOption(
      name,
      description,
      AttributeValidator.image(image),
      cost != null ? cost : BigDecimal.ZERO,
      showItemsPerSet != null && showItemsPerSet);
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

  public boolean isShowItemsPerSet() {
    return showItemsPerSet;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("description", description)
      .add("image", image)
      .add("cost", cost)
      .add("showItemsPerSet", showItemsPerSet)
      .toString();
  }
}
