/*
 * Holds the front cover options a product offers; the JSON factory rejects an empty list, names
 * repeated ignoring case, and images on some options but not all.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.List;

public class FrontCoverDefinition {

  private final List<FrontCoverOption> options;

  public FrontCoverDefinition(List<FrontCoverOption> options) {
    this.options = options;
  }

  @JsonCreator
  public static FrontCoverDefinition of(@JsonProperty("options") List<FrontCoverOption> options) {
    AttributeValidator.validateOptions(options, FrontCoverOption::getName, FrontCoverOption::getImage);
    return new FrontCoverDefinition(options);
  }

  public List<FrontCoverOption> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("options", options).toString();
  }
}
