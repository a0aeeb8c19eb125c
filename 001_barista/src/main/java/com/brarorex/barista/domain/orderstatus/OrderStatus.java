/*
 * Persistent order status tied to one room, carrying a name, a type, a charging flag, a sort
 * position and a soft-delete flag. Name and type are validated both on construction and in update,
 * each failing with InvalidOrderStatusException on a blank name or null type. A null room instead
 * fails the constructor's Spring assertion with IllegalArgumentException. The repository chooses a
 * room's default status from these by type, deleted flag and position.
 */
package com.brarorex.barista.domain.orderstatus;

import com.google.common.base.MoreObjects;
import com.brarorex.barista.domain.BaristaEntity;
import com.brarorex.barista.domain.room.Room;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Entity
public class OrderStatus extends BaristaEntity {

  private String name;

  /**
   * Stored as the enum ordinal, so reordering or inserting OrderStatusType constants changes the
   * meaning of rows already saved.
   */
  @Enumerated(EnumType.ORDINAL)
  private OrderStatusType type;

  private boolean charging;

  private boolean deleted;

  private int position;

  @ManyToOne
  private Room room;

  protected OrderStatus() {
  }

  public OrderStatus(Room room, String name, OrderStatusType type, boolean charging) throws InvalidOrderStatusException {
    Assert.notNull(room, "room argument is required; it must not be null");

    this.room = room;
    this.name = validateName(name);
    this.type = validateType(type);
    this.charging = charging;
    // New statuses all start at position 1; changePosition is the only way to set a different
    // order.
    this.position = 1;
    this.deleted = false;
  }

  public String getName() {
    return name;
  }

  public OrderStatusType getType() {
    return type;
  }

  public boolean isCharging() {
    return charging;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public Room getRoom() {
    return room;
  }

  /**
   * Leaves room, position and deleted untouched; if validation of name throws, nothing has been
   * changed yet.
   */
  void update(String name, OrderStatusType type, boolean charging) throws InvalidOrderStatusException {

    this.name = validateName(name);
    this.type = validateType(type);
    this.charging = charging;
  }

  public void changePosition(int position) {
    this.position = position;
  }

  /**
   * Soft delete: the row stays, but the default-status query skips it, and undelete reverses it.
   */
  public void delete() {
    this.deleted = true;
  }

  public void undelete() {
    this.deleted = false;
  }

  @Override
  public String toString() {
    // Relies on room being non-null, which the public constructor guarantees.
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("type", type)
      .add("roomId", room.getId())
      .add("charging", charging)
      .add("position", position)
      .add("deleted", deleted)
      .toString();
  }

  private static String validateName(String name) throws InvalidOrderStatusException {
    if (!StringUtils.hasText(name))
      throw new InvalidOrderStatusException("name is required");
    return name;
  }

  private static OrderStatusType validateType(OrderStatusType type) throws InvalidOrderStatusException {
    if (type == null)
      throw new InvalidOrderStatusException("type is required");
    return type;
  }
}
