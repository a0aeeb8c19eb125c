/*
 * Spring Data repository for users, adding lookups by name and external id and a per-room count of
 * users with orders.
 */
package com.brarorex.barista.domain.user;

import com.brarorex.barista.domain.room.Room;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserRepository extends JpaRepository<User, Long>, JpaSpecificationExecutor<User> {

  Optional<User> findByName(String name);

  Optional<User> findByExternalId(long externalId);

  /**
   * The exists subquery counts each user once, so a user with three orders in the room adds 1.
   */
  @Query("select count(u.id) from User u where exists " +
      "(select o from Order o where o.user = u and o.room = :room)")
  long countHavingOrders(@Param("room") Room room);
}
