/*
 * One binding a product offers, with an optional description, image and cost, and optional
 * sub-attributes. The JSON factory validates the name and trims the image.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.math.BigDecimal;
import java.util.List;

public class BindingOption {

  private final String name;

  private final String description;

  private final String image;

  private final BigDecimal cost;

  private final List<BindingAttributeDefinition> attributes;

  public BindingOption(
    String name,
    String description,
    String image,
    BigDecimal cost,
    List<BindingAttributeDefinition> attributes) {
    this.name = name;
    this.description = description;
    this.image = image;
    this.cost = cost;
    this.attributes = attributes;
  }

  /**
   * A missing cost becomes zero, and an image that is blank after trimming becomes null. Missing
   * sub-attributes stay null.
   */
  @JsonCreator
  public static BindingOption of(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("image") String image,
    @JsonProperty("cost") BigDecimal cost,
    @JsonProperty("attributes") List<BindingAttributeDefinition> attributes) {
    AttributeValidator.validateText("Option name", name);
    return new BindingOption(name, description, AttributeValidator.image(image), cost != null ? cost : BigDecimal.ZERO, attributes);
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

  public List<BindingAttributeDefinition> getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("description", description)
      .add("image", image)
      .add("cost", cost)
      .add("attributes", attributes)
      .toString();
  }
}
