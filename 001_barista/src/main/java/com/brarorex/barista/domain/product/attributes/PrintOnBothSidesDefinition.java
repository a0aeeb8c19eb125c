/*
 * Immutable, JSON-readable setting for whether a double-sided choice is shown and whether
 * double-sided is its default.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class PrintOnBothSidesDefinition {

  private final boolean visible;

  private final boolean defaultDoubleSided;

  /**
   * Null input and a hidden definition both give null; only a visible definition is returned.
   */
  public static PrintOnBothSidesDefinition nullIfNotVisible(PrintOnBothSidesDefinition def) {
    return def != null && def.isVisible() ? def : null;
  }

  public PrintOnBothSidesDefinition(boolean visible) {
    this(visible, null);
  }

  @JsonCreator
  public PrintOnBothSidesDefinition(
    @JsonProperty("visible") boolean visible,
    @JsonProperty("defaultDoubleSided") Boolean defaultDoubleSided) {
    this.visible = visible;
    // When JSON omits defaultDoubleSided, or the one-argument constructor passes null,
    // double-sided becomes the default.
    this.defaultDoubleSided = defaultDoubleSided != null ? defaultDoubleSided : true;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isDefaultDoubleSided() {
    return defaultDoubleSided;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("visible", visible)
      .add("defaultSingleSided", defaultDoubleSided)
      .toString();
  }
}
