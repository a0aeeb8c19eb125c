/*
 * Local persistent copy of a PaperCut user, keyed for lookup by the external id and refreshed
 * through update. Name, full name and email are stored, while the admin flag is transient and
 * exists only on the in-memory instance. JSON output exposes the external id as userId and hides
 * the admin flag.
 */
package com.brarorex.barista.domain.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.brarorex.barista.domain.BaristaEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import org.springframework.util.StringUtils;

@Entity
public class User extends BaristaEntity {

  /**
   * Papercut User id
   */
  private long externalId;

  private String name;

  private String fullName;

  private String email;

  /**
   * Not persisted, so a user loaded from the database reads false here until update sets it again.
   */
  @Transient
  private boolean admin;

  protected User() {
  }

  public User(long externalId, String name, String fullName, String email, boolean admin) {
    this.externalId = externalId;
    // Reuses update so construction and refresh assign the same four fields.
    this.update(name, fullName, email, admin);
  }

  /**
   * Papercut user id
   */
  @JsonProperty("userId")
  public long getExternalId() {
    return externalId;
  }

  public String getName() {
    return name;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }

  @JsonIgnore
  public boolean isAdmin() {
    return admin;
  }

  /**
   * Falls back to name when fullName is null, empty or only whitespace, for example a full name of
   * a single space.
   */
  public String getDisplayName() {
    if (StringUtils.hasText(fullName)) {
      return fullName;
    }
    return name;
  }

  public void update(String name, String fullName, String email, boolean admin) {
    this.name = name;
    this.fullName = fullName;
    this.email = email;
    this.admin = admin;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("externalId", externalId)
      .add("name", name)
      .add("fullName", fullName)
      .add("email", email)
      .add("admin", admin)
      .toString();
  }
}
