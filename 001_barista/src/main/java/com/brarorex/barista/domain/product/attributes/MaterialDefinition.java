/*
 * Holds the materials a product offers. One material name may appear in several colours, so the
 * JSON factory rejects an empty list and repeats of the same name and colour ignoring case.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.List;

public class MaterialDefinition {

  private final List<MaterialOption> options;

  public MaterialDefinition(List<MaterialOption> options) {
    this.options = options;
  }

  @JsonCreator
  public static MaterialDefinition of(@JsonProperty("options") List<MaterialOption> options) {
    AttributeValidator.validateOptions(
      options,
      option -> option.getName() + "|" + (option.getColor() != null ? option.getColor().getName() : ""),
      option -> null);
    return new MaterialDefinition(options);
  }

  public List<MaterialOption> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("options", options).toString();
  }
}
