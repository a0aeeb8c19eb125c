/*
 * Runs a scheduled job, only when the property anonymousUsageDataUpload.enabled is "true", that
 * resolves one organization id and passes it to the installation, products and usage uploaders in
 * that order. The cron expression comes from anonymousUsageDataUpload.schedule and defaults to
 * second 0, minute 0, hour 3 every day.
 */
package com.brarorex.barista.analytics

import mu.KotlinLogging
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

private const val EVERY_DAY_AT_THREE_AM = "0 0 3 * * *"

@Service
@ConditionalOnProperty(prefix = "anonymousUsageDataUpload", name = ["enabled"], havingValue = "true")
class AnonymousUsageDataUploadTask(
    private val organizationInfoProvider: OrganizationInfoProvider,
    private val installationDataUploader: InstallationDataUploader,
    private val productsDataUploader: ProductsDataUploader,
    private val usageDataUploader: UsageDataUploader
) {
    private val log = KotlinLogging.logger { }

    @Scheduled(cron = "\${anonymousUsageDataUpload.schedule:$EVERY_DAY_AT_THREE_AM}")
    private fun run() {
        log.info("Uploading anonymous usage data...")
        // An exception from any uploader stops the later uploads and skips the success log.
        organizationInfoProvider.organizationId().let { organizationId ->
            installationDataUploader.upload(organizationId)
            productsDataUploader.upload(organizationId)
            usageDataUploader.upload(organizationId)
        }
        log.info("Anonymous usage data upload finished successfully.")
    }
}
