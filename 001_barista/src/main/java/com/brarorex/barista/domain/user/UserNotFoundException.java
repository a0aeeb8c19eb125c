/*
 * Checked exception for a user id that could not be found.
 */
package com.brarorex.barista.domain.user;

public class UserNotFoundException extends Exception {

  public UserNotFoundException(long userId) {
    super(String.format("No user found with id=%d", userId));
  }

  /**
   * Wraps the integration layer's not-found exception.
   */
  UserNotFoundException(Throwable cause) {
    super(cause);
  }
}
