/*
 * One binding a product offers, with an optional description, image and cost, and optional
 * sub-attributes.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;
import java.util.List;

/**
 * Adds a list of sub-attribute definitions to the shared option fields; the name check, image
 * trimming and cost defaulting all run in the superclass constructor before the list is stored.
 */
public class BindingOption extends PricedOption {

  private final List<BindingAttributeDefinition> attributes;

  /**
   * Missing sub-attributes stay null.
   */
  @JsonCreator
  public BindingOption(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("image") String image,
    @JsonProperty("cost") BigDecimal cost,
    @JsonProperty("attributes") List<BindingAttributeDefinition> attributes) {
    super(name, description, image, cost);
    // The list is stored as given and not checked here; when read from JSON, each element has
    // already passed its own factory's checks.
    this.attributes = attributes;
  }

  public List<BindingAttributeDefinition> getAttributes() {
    return attributes;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper().add("attributes", attributes);
  }
}
