/*
 * One packaging a product offers, with an optional description, image and cost, and whether an
 * order gives a number of items per set.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

public class PackagingOption extends PricedOption {

  private final boolean showItemsPerSet;

  /**
   * A missing showItemsPerSet flag is false.
   */
  @JsonCreator
  public PackagingOption(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("image") String image,
    @JsonProperty("cost") BigDecimal cost,
    @JsonProperty("showItemsPerSet") Boolean showItemsPerSet) {
    super(name, description, image, cost);
    this.showItemsPerSet = showItemsPerSet != null && showItemsPerSet;
  }

  public boolean isShowItemsPerSet() {
    return showItemsPerSet;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper().add("showItemsPerSet", showItemsPerSet);
  }
}
