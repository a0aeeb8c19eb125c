/*
 * Spring Data JPA repository for announcements, listing the announcements of one room in id order.
 */
package com.brarorex.barista.domain.announcement

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
interface AnnouncementRepository : JpaRepository<Announcement, Long> {

    @Query("select a from Announcement a where a.room.id = :roomId order by a.id asc")
    fun findByRoomId(@Param("roomId") roomId: Long): List<Announcement>
}
