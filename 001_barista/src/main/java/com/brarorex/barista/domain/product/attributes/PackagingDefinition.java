/*
 * Holds the packaging options a product offers; the JSON factory rejects an empty list, names
 * repeated ignoring case, and images on some options but not all.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.List;

public class PackagingDefinition {

  private final List<PackagingOption> options;

  public PackagingDefinition(List<PackagingOption> options) {
    this.options = options;
  }

  @JsonCreator
  public static PackagingDefinition of(@JsonProperty("options") List<PackagingOption> options) {
    AttributeValidator.validateOptions(options, PackagingOption::getName, PackagingOption::getImage);
    return new PackagingDefinition(options);
  }

  public List<PackagingOption> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("options", options).toString();
  }
}
