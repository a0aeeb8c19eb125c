/*
 * One front cover a product offers, with an optional description, image and cost, and whether
 * text can be printed on it.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

public class FrontCoverOption extends PricedOption {

  private final boolean printable;

  /**
   * A missing printable flag is false.
   */
  @JsonCreator
  public FrontCoverOption(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("image") String image,
    @JsonProperty("cost") BigDecimal cost,
    @JsonProperty("printable") Boolean printable) {
    super(name, description, image, cost);
    this.printable = printable != null && printable;
  }

  public boolean isPrintable() {
    return printable;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper().add("printable", printable);
  }
}
