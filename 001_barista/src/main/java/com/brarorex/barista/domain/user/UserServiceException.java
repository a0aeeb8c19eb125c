/*
 * Checked exception wrapping a persistence failure during user create or update.
 */
package com.brarorex.barista.domain.user;

public class UserServiceException extends Exception {

  UserServiceException(Throwable cause) {
    super(cause);
  }
}
