/*
 * Serves announcements per room over JSON: listing by room, fetching one by id, and operator-only
 * text updates. Reads go through AnnouncementResourceAssembler for links, while updates record the
 * signed-in user from BaristaSecurityContext as the editor before saving.
 */
package com.brarorex.barista.web.announcements

import com.brarorex.barista.domain.announcement.Announcement
import com.brarorex.barista.domain.announcement.AnnouncementRepository
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.domain.user.UserRepository
import com.brarorex.barista.security.BaristaSecurityContext
import mu.KotlinLogging
import org.springframework.hateoas.CollectionModel
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/announcements"], produces = [MediaType.APPLICATION_JSON_VALUE])
open class AnnouncementsController(
    private val securityContext: BaristaSecurityContext,
    private val repository: AnnouncementRepository,
    private val userRepository: UserRepository,
    private val roomRepository: RoomRepository,
    private val resourceAssembler: AnnouncementResourceAssembler
) {

  private val log = KotlinLogging.logger {}

  @GetMapping
  fun announcements(
      @RequestParam roomId: Long
  ): CollectionModel<AnnouncementResource> {
    var announcements = repository.findByRoomId(roomId)
    // A room with no announcements is given two empty ones on its first listing, and they are
    // saved, so every later listing returns at least these two; the room lookup throws if roomId
    // matches no room.
    if (announcements.isEmpty()) {
      val room = roomRepository.find(roomId)!!
      announcements = listOf(Announcement("", room), Announcement("", room))
      repository.saveAll(announcements)
    }

    return resourceAssembler.toCollectionModel(announcements)
  }

  @GetMapping("/{id}")
  fun announcement(@PathVariable("id") announcement: Announcement?): ResponseEntity<Any> {
    // A null announcement, meaning the id matched nothing, gives 404 instead of a body.
    return announcement?.run { ResponseEntity.ok(resourceAssembler.toModel(this)) }
        ?: ResponseEntity.notFound().build()
  }

  @PostMapping("/{id}")
  @PreAuthorize("hasRole('OPERATOR')")
  fun update(
      @PathVariable("id") announcement: Announcement?,
      @RequestBody request: AnnouncementUpdateRequest
  ): ResponseEntity<Any> {
    // The return inside run exits update directly, so the elvis branch below is reached only when
    // announcement is null.
    return announcement?.run {
      log.info("Processing {} for {}.", request, announcement)
      // orElseThrow fails the request if the current user id has no matching user.
      val modifiedBy = userRepository.findById(securityContext.userId()).orElseThrow()

      // The text is trimmed, so surrounding whitespace is never stored.
      announcement.update(request.text.trim(), modifiedBy)
      repository.save(announcement)

      log.info("{} processed successfully. Updated announcement: {}.", request, announcement)

      return ResponseEntity.ok().build()
    }
        ?: ResponseEntity.notFound().build()
  }
}
