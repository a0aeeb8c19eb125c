/*
 * One paper stock a product offers: a size and colour, an optional type and a cost. The JSON
 * factory requires size and colour and rejects a type that is present but blank.
 */
package com.brarorex.barista.domain.product.attributes;

import com.brarorex.barista.domain.product.parser.InvalidProductDefinitionException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

public class PaperStockOption {

  private final String size;

  private final String color;

  private final String type;

  private final BigDecimal cost;

  public PaperStockOption(String size, String color, String type, BigDecimal cost) {
    this.size = size;
    this.color = color;
    this.type = type;
    this.cost = cost;
  }

  /**
   * A missing cost becomes zero.
   */
  @JsonCreator
  public static PaperStockOption of(
    @JsonProperty("size") String size,
    @JsonProperty("color") String color,
    @JsonProperty("type") String type,
    @JsonProperty("cost") BigDecimal cost) {
    AttributeValidator.validateText("Paper stock size", size);
    AttributeValidator.validateText("Paper stock color", color);
    if (type != null && type.isBlank()) {
      throw new InvalidProductDefinitionException("Paper stock type should not be empty.");
    }
    return new PaperStockOption(size, color, type, cost != null ? cost : BigDecimal.ZERO);
  }

  public String getSize() {
    return size;
  }

  public String getColor() {
    return color;
  }

  public String getType() {
    return type;
  }

  public BigDecimal getCost() {
    return cost;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("size", size)
      .add("color", color)
      .add("type", type)
      .add("cost", cost)
      .toString();
  }
}
