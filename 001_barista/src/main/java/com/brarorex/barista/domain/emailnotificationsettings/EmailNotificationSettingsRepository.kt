/*
 * Spring Data JPA repository for email notification settings.
 */
package com.brarorex.barista.domain.emailnotificationsettings

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface EmailNotificationSettingsRepository : JpaRepository<EmailNotificationSettings, Long>
