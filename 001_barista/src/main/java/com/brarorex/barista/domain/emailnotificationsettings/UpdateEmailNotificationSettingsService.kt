/*
 * Applies a partial update to one stored email notification settings record: each non-null request
 * field overwrites the matching setting, and text fields must not be blank. The record is then
 * saved. An unknown id raises SettingsNotFound, and blank text raises InvalidRequest.
 */
package com.brarorex.barista.domain.emailnotificationsettings

import com.brarorex.barista.web.emailnotificationsettings.UpdateEmailNotificationSettingsController
import jakarta.transaction.Transactional
import org.springframework.stereotype.Service

@Service
class UpdateEmailNotificationSettingsService(
    private val repository: EmailNotificationSettingsRepository
) {
    @Transactional
    @Throws(SettingsNotFound::class, InvalidRequest::class)
    fun update(id: Long, request: UpdateEmailNotificationSettingsController.UpdateRequest) {
        val settings = repository.findById(id).orElseThrow { SettingsNotFound() }
        request.enabled?.let { settings.enabled = it }
        request.subject?.let { settings.subject = it.checkNotBlank() }
        request.message?.let { settings.message = it.checkNotBlank() }
        request.message?.let { settings.message = it.checkNotBlank() }
        request.actionLinkText?.let { settings.actionLinkText = it.checkNotBlank() }
        request.previousCommentsHeading?.let { settings.previousCommentsHeading = it.checkNotBlank() }

        repository.save(settings)
    }

    /**
     * Returns the same string so it can be assigned inline. Whitespace-only text such as "  "
     * counts as blank and is rejected.
     */
    private fun String.checkNotBlank(): String {
        if (isBlank()) throw InvalidRequest()
        return this
    }

    class SettingsNotFound : Exception()
    class InvalidRequest : Exception()
}
