/*
 * At startup, rewrites job file store ids that still hold a full Windows-style path, keeping only
 * the part after data\files\ and switching to forward slashes. For example,
 * C:\x\data\files\a\b.pdf becomes a/b.pdf. The first file by id decides whether to run, and the
 * prefix is located in each file's own id; ids without it are left as they are.
 */
package com.brarorex.barista.migration

import com.brarorex.barista.domain.jobfile.JobFileRepository
import jakarta.annotation.PostConstruct
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

private val log = LoggerFactory.getLogger(JobFileStoreIdMigration::class.java)

@Component
class JobFileStoreIdMigration(
	private val jobFileRepository: JobFileRepository
) {
	@PostConstruct
	fun fixStoreIds(): Boolean {
		jobFileRepository.findFirstByOrderByIdAsc()?.let {
			val searchText = "data\\files\\"
			val index = it.storeId.indexOf(searchText)
			if (index > -1) {
				log.info("Migrating Job File Store IDs...")
				jobFileRepository.findAll()
				val files = jobFileRepository.findAll()
				files.forEach { file ->
					val fileIndex = file.storeId.indexOf(searchText)
					if (fileIndex > -1) {
						val s = file.storeId.substring(fileIndex + searchText.length)
						file.storeId = s.replace("\\", "/")
					}
				}
				jobFileRepository.saveAll(files)
				log.info("Migrating Job File Store IDs Complete")
				// Returns true only when the store ids were rewritten.
				return true
			}
		}
		return false
	}
}
