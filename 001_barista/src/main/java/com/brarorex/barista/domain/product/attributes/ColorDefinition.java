/*
 * Immutable, JSON-readable setting for whether a colour choice is shown and whether grayscale is
 * its default.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class ColorDefinition {

  private final boolean visible;

  private final boolean defaultGrayScale;

  /**
   * Returns null both for a null definition and for one that is not visible, so callers test only
   * for null.
   */
  public static ColorDefinition nullIfNotVisible(ColorDefinition def) {
    return def != null && def.isVisible() ? def : null;
  }

  public ColorDefinition(boolean visible) {
    this(visible, null);
  }

  @JsonCreator
  public ColorDefinition(
    @JsonProperty("visible") boolean visible,
    @JsonProperty("defaultGrayScale") Boolean defaultGrayScale) {
    this.visible = visible;
    // A missing or null JSON value defaults to true, as does the one-argument constructor.
    this.defaultGrayScale = defaultGrayScale != null ? defaultGrayScale : true;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isDefaultGrayScale() {
    return defaultGrayScale;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("visible", visible)
      .add("isdefaultGrayScale", defaultGrayScale)
      .toString();
  }
}
