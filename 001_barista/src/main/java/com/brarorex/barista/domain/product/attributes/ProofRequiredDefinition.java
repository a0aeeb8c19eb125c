/*
 * Holds the proof choices a product offers; the JSON factory rejects an empty list and names
 * repeated ignoring case.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.List;

public class ProofRequiredDefinition {

  private final List<ProofRequiredOption> options;

  public ProofRequiredDefinition(List<ProofRequiredOption> options) {
    this.options = options;
  }

  @JsonCreator
  public static ProofRequiredDefinition of(@JsonProperty("options") List<ProofRequiredOption> options) {
    AttributeValidator.validateOptions(options, ProofRequiredOption::getName, option -> null);
    return new ProofRequiredDefinition(options);
  }

  public List<ProofRequiredOption> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("options", options).toString();
  }
}
