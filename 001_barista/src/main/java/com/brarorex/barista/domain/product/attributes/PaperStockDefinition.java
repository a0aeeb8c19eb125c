/*
 * Holds the paper stocks a product offers; the JSON factory rejects an empty list and two options
 * with the same size, colour and type ignoring case.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.List;

public class PaperStockDefinition {

  private final List<PaperStockOption> options;

  public PaperStockDefinition(List<PaperStockOption> options) {
    this.options = options;
  }

  @JsonCreator
  public static PaperStockDefinition of(@JsonProperty("options") List<PaperStockOption> options) {
    // Paper stocks have no images, so only the list and the size/colour/type keys are checked.
    AttributeValidator.validateOptions(
      options,
      option -> option.getSize() + "|" + option.getColor() + "|" + option.getType(),
      option -> null);
    return new PaperStockDefinition(options);
  }

  public List<PaperStockOption> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("options", options).toString();
  }
}
