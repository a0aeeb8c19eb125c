/*
 * Spring Data JPA repository for rooms. All lookups except the one by email notification settings
 * skip rooms flagged deleted, and the list queries sort by ascending id.
 */
package com.brarorex.barista.domain.room

import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettings
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface RoomRepository : JpaRepository<Room, Long> {

    /**
     * @return all rooms that are not marked for deletion.
     */
    @Query("select r from Room r where r.deleted = false order by r.id asc")
    fun find(): List<Room>

    /**
     * @param type the type of the rooms to return
     * @return all rooms of the given type that are not marked for deletion.
     */
    @Query("select r from Room r where r.deleted = false and r.type = :type order by r.id asc")
    fun find(@Param("type") type: Room.Type): List<Room>

    /**
     * Returns null both for an unknown id and for a deleted room; RoomDeleteService turns that
     * null into RoomNotFoundException.
     */
    @Query("select r from Room r where r.id = :id and r.deleted = false")
    fun find(@Param("id") id: Long): Room?

    @Query("select r from Room r where :settings member of r.emailNotificationSettings")
    fun find(@Param("settings") settings: EmailNotificationSettings): Room
}
