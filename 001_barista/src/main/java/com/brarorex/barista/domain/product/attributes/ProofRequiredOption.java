/*
 * One proof choice a product offers, with an optional description and a cost. The JSON factory
 * validates the name.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;

/**
 * Unlike the options that extend PricedOption, it has no image and checks its name in the static
 * factory rather than the constructor, so only instances built through of are validated and given
 * a non-null cost.
 */
public class ProofRequiredOption {

  private final String name;

  private final String description;

  private final BigDecimal cost;

  public ProofRequiredOption(String name, String description, BigDecimal cost) {
    this.name = name;
    this.description = description;
    this.cost = cost;
  }

  /**
   * A missing cost becomes zero.
   */
  @JsonCreator
  public static ProofRequiredOption of(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("cost") BigDecimal cost) {
    // A null, empty or blank name throws before any object is built.
    AttributeValidator.validateText("Option name", name);
    // A null cost becomes zero, so an option built here always has a cost; the description may
    // stay null.
    return new ProofRequiredOption(name, description, cost != null ? cost : BigDecimal.ZERO);
  }

  public String getName() {
    return name;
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
      .add("description", description)
      .add("cost", cost)
      .toString();
  }
}
