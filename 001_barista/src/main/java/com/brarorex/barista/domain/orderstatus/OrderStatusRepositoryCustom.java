/*
 * Declares a custom query for a room's default order status, which may be absent.
 */
package com.brarorex.barista.domain.orderstatus;

import org.jspecify.annotations.Nullable;

public interface OrderStatusRepositoryCustom {

  @Nullable OrderStatus findDefault(Long roomId);
}
