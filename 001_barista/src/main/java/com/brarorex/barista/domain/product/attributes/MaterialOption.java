/*
 * One material a product offers, optionally in a named colour, with an optional description and a
 * cost. The JSON factory validates the name and, when a colour is given, its name and value.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

public class MaterialOption {

  private final String name;

  private final Color color;

  private final String description;

  private final BigDecimal cost;

  public MaterialOption(String name, Color color, String description, BigDecimal cost) {
    this.name = name;
    this.color = color;
    this.description = description;
    this.cost = cost;
  }

  /**
   * A missing cost becomes zero; a missing colour stays null.
   */
  @JsonCreator
  public static MaterialOption of(
    @JsonProperty("name") String name,
    @JsonProperty("color") Color color,
    @JsonProperty("description") String description,
    @JsonProperty("cost") BigDecimal cost) {
    AttributeValidator.validateText("Option name", name);
    return new MaterialOption(name, color, description, cost != null ? cost : BigDecimal.ZERO);
  }

  public String getName() {
    return name;
  }

  public Color getColor() {
    return color;
  }

  public String getDescription() {
    return description;
  }

  public BigDecimal getCost() {
    return cost;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("color", color)
      .add("description", description)
      .add("cost", cost)
      .toString();
  }

  /**
   * A colour's display name and its value, such as "Red" and "#f00".
   */
  public static class Color {

    private final String name;

    private final String value;

    public Color(String name, String value) {
      this.name = name;
      this.value = value;
    }

    @JsonCreator
    public static Color of(@JsonProperty("name") String name, @JsonProperty("value") String value) {
      AttributeValidator.validateText("Color name", name);
      AttributeValidator.validateText("Color value", value);
      return new Color(name, value);
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("value", value)
        .toString();
    }
  }
}
