/*
 * Immutable, JSON-readable setting for whether a number-of-copies choice is shown.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class CopiesDefinition {

  private final boolean visible;

  /**
   * Null input and a hidden definition both give null; only a visible definition is returned.
   */
  public static CopiesDefinition nullIfNotVisible(CopiesDefinition def) {
    return def != null && def.isVisible() ? def : null;
  }

  @JsonCreator
  public CopiesDefinition(@JsonProperty("visible") boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("visible", visible)
      .toString();
  }
}
