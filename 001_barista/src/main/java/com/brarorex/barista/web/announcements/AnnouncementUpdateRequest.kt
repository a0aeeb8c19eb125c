/*
 * New text of an announcement.
 */
package com.brarorex.barista.web.announcements

data class AnnouncementUpdateRequest(val text: String)
