/*
 * A sub-attribute of a binding option, such as a coil colour, with its own list of options. The
 * JSON factory validates the name and applies the option list rules.
 */
package com.brarorex.barista.domain.product.attributes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.List;

/**
 * Jackson builds it through of, which checks the fields before constructing, so a definition read
 * from JSON has a non-blank name and a non-empty option list whose names are unique ignoring case
 * and whose images are either all set or all absent; the public constructor skips these checks.
 */
public class BindingAttributeDefinition {

  private final String name;

  private final String description;

  private final List<BindingAttributeOption> options;

  public BindingAttributeDefinition(String name, String description, List<BindingAttributeOption> options) {
    this.name = name;
    this.description = description;
    this.options = options;
  }

  @JsonCreator
  public static BindingAttributeDefinition of(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("options") List<BindingAttributeOption> options) {
    // The name is checked before the options, so a blank name is reported even when the options
    // are also invalid.
    AttributeValidator.validateText("name", name);
    AttributeValidator.validateOptions(options, BindingAttributeOption::getName, BindingAttributeOption::getImage);
    return new BindingAttributeDefinition(name, description, options);
  }

  public String getName() {
    return name;
  }

  /**
   * The description is never checked and may be null.
   */
  public String getDescription() {
    return description;
  }

  public List<BindingAttributeOption> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("description", description)
      .add("options", options)
      .toString();
  }
}
