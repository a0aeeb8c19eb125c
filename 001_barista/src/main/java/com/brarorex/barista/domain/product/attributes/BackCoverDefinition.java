/*
 * Holds the back cover options a product offers; the JSON factory rejects an empty list, names
 * repeated ignoring case, and images on some options but not all.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.List;

public class BackCoverDefinition {

  private final List<BackCoverOption> options;

  public BackCoverDefinition(List<BackCoverOption> options) {
    this.options = options;
  }

  @JsonCreator
  public static BackCoverDefinition of(@JsonProperty("options") List<BackCoverOption> options) {
    AttributeValidator.validateOptions(options, BackCoverOption::getName, BackCoverOption::getImage);
    return new BackCoverDefinition(options);
  }

  public List<BackCoverOption> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("options", options).toString();
  }
}
