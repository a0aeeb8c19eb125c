/*
 * Holds the binding options a product offers; the JSON factory rejects an empty list, names
 * repeated ignoring case, and images on some options but not all.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.List;

public class BindingDefinition {

  private final List<BindingOption> options;

  public BindingDefinition(List<BindingOption> options) {
    this.options = options;
  }

  @JsonCreator
  public static BindingDefinition of(@JsonProperty("options") List<BindingOption> options) {
    AttributeValidator.validateOptions(options, BindingOption::getName, BindingOption::getImage);
    return new BindingDefinition(options);
  }

  public List<BindingOption> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("options", options).toString();
  }
}
