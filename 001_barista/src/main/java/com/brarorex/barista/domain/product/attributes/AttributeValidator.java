/*
 * Shared checks for product attribute definitions. Each check throws
 * InvalidProductDefinitionException at the first failure.
 */
package com.brarorex.barista.domain.product.attributes;

import com.brarorex.barista.domain.product.parser.InvalidProductDefinitionException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import org.apache.commons.lang3.StringUtils;

public final class AttributeValidator {

  private AttributeValidator() {
  }

  /**
   * Rejects a null, empty or blank value; the message names the field.
   */
  public static void validateText(String fieldName, String value) {
    if (StringUtils.isBlank(value)) {
      throw new InvalidProductDefinitionException(fieldName + " must not be blank.");
    }
  }

  /**
   * The rules every option list follows: at least one option, keys unique ignoring case, and
   * images on all options or on none.
   */
  static <T> void validateOptions(List<T> options, Function<T, String> key, Function<T, String> image) {
    if (options == null || options.isEmpty()) {
      throw new InvalidProductDefinitionException("At least one option is required.");
    }
    Set<String> keys = new HashSet<>();
    for (T option : options) {
      if (!keys.add(key.apply(option).toLowerCase())) {
        throw new InvalidProductDefinitionException("Option names must be unique (case insensitive).");
      }
    }
    long withImages = options.stream().filter(option -> image.apply(option) != null).count();
    if (withImages != 0 && withImages != options.size()) {
      throw new InvalidProductDefinitionException("Either all or no options must have images.");
    }
  }

  /**
   * Trims the end of an image name; an empty result becomes null.
   */
  static String image(String image) {
    String trimmed = StringUtils.stripEnd(image, null);
    return StringUtils.isEmpty(trimmed) ? null : trimmed;
  }
}
