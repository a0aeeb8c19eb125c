/*
 * Spring listener that runs when the environment is prepared, before the application context and
 * its Liquibase run exist. It repairs a database left part-way through the products-configuration
 * changesets. It opens its own JDBC connection and checks DATABASECHANGELOG. When the fix is
 * needed, it deletes soft-deleted rooms with their dependent rows, raises the default hibernate
 * sequence above the highest product id, and clears the Liquibase lock. The rooms are removed
 * first, so the sequence check sees only the products that remain.
 */
package com.brarorex.barista.migration

import java.sql.Driver
import mu.KotlinLogging
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent
import org.springframework.context.ApplicationListener
import org.springframework.core.env.Environment
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.queryForList
import org.springframework.jdbc.datasource.SimpleDriverDataSource

class FixForProductsConfigurationMigration : ApplicationListener<ApplicationEnvironmentPreparedEvent> {

	private val log = KotlinLogging.logger {}

	override fun onApplicationEvent(event: ApplicationEnvironmentPreparedEvent) {
		val environment = event.environment
		// Only the dev and production profiles are checked; any other profile skips the fix
		// entirely.
		if (environment.acceptsProfiles("dev", "production")) {
			// Any failure, such as a missing property or a failing query, is logged and swallowed,
			// so application startup goes on.
			runCatching {
				log.info { "Checking if the fix for the migration of products configuration is required." }
				val jdbc = JdbcTemplate(dataSource(event.environment))
				if (fixRequired(jdbc)) {
					log.info { "Applying the fix for the migration of products configuration." }
					removeSoftDeletedRooms(jdbc)
					fixDefaultHibernateSequence(jdbc)
					removeLiquibaseLock(jdbc)
					log.info { "Applying the fix for the migration of products configuration has been finished." }
				} else {
					log.info { "Fix for the migration of products configuration is not required." }
				}
			}.exceptionOrNull()?.let { e ->
				log.error(e) { "An error occurred when trying to apply the fix for the migration of products configuration" }
			}
		}
	}

	/**
	 * The fix applies only when changeset 32.1 is recorded and 32.6 is not, meaning the
	 * products-configuration changesets stopped part-way.
	 */
	private fun fixRequired(jdbc: JdbcTemplate): Boolean {
		val productConfigurationMigrationStarted = jdbc.queryForObject(
			"select count(ID) = 1 from DATABASECHANGELOG where ID = '32.1'",
			Boolean::class.java
		)!!
		val productConfigurationMigrationNotFinished = jdbc.queryForObject(
			"select count(ID) = 0 from DATABASECHANGELOG where ID = '32.6'",
			Boolean::class.java
		)!!
		return productConfigurationMigrationStarted && productConfigurationMigrationNotFinished
	}

	/**
	 * For each soft-deleted room, rows are deleted child first. The order is notification
	 * settings, each order's job file links, job files and comments, then orders, order statuses,
	 * products, announcements and finally the room, so no remaining row points at a deleted
	 * parent.
	 */
	private fun removeSoftDeletedRooms(jdbc: JdbcTemplate) {
		log.info { "Checking for soft deleted rooms to be removed from the database." }
		val softDeletedRooms = jdbc.queryForList<Int>(
			"""select "id" from "room" where "deleted" = true"""
		)
		if (softDeletedRooms.isEmpty()) {
			log.info { "Found no soft deleted rooms." }
		}

		for (roomId in softDeletedRooms) {
			log.info { "Removing email notification settings for from room $roomId" }
			val removedSettings =
				jdbc.update("""delete from "email_notification_settings" where "room_id" = $roomId""")
			log.info { "Removed $removedSettings email notification settings from room $roomId" }

			val orderIds = jdbc.queryForList<Int>(
				"""select "id" from "order" where "room_id" = $roomId"""
			)
			for (orderId in orderIds) {

				log.info { "Removing job files from order $orderId" }
				val jobFileIds = jdbc.queryForList<Int>(
					"""select "job_file_id" from "order_job_files" where "order_id" = $orderId"""
				)
				for (jobFileId in jobFileIds) {
					// The link row is removed before the job_file row it references.
					jdbc.update("""delete from "order_job_files" where "job_file_id" = $jobFileId""")
					val removedJobFiles = jdbc.update("""delete from "job_file" where "id" = $jobFileId""")
					log.info { "Removed $removedJobFiles job files from order $orderId" }
				}

				log.info { "Removing comments from order $orderId" }
				val removedComments = jdbc.update("""delete from "comment" where "order_id" = $orderId""")
				log.info { "Removed $removedComments comments from order $orderId" }
			}

			log.info { "Removing orders from room $roomId" }
			val removedOrders = jdbc.update("""delete from "order" where "room_id" = $roomId""")
			log.info { "Removed $removedOrders orders from room $roomId" }

			log.info { "Removing order statuses from room $roomId" }
			val removedStatuses = jdbc.update("""delete from "order_status" where "room_id" = $roomId""")
			log.info { "Removed $removedStatuses order statuses from room $roomId" }

			log.info { "Removing products from room $roomId" }
			val removedProducts = jdbc.update("""delete from "product" where "room_id" = $roomId""")
			log.info { "Removed $removedProducts products from room $roomId" }

			log.info { "Removing announcements from room $roomId" }
			val removedAnnouncements = jdbc.update("""delete from "announcement" where "room_id" = $roomId""")
			log.info { "Removed $removedAnnouncements announcements from room $roomId" }

			jdbc.update("""delete from "room" where "id" = $roomId""")
			log.info { "Removed room $roomId." }
		}
	}

	/**
	 * A lock left set by the interrupted run would make the next Liquibase update wait on a lock
	 * nobody releases, so the flag on row ID 1 is cleared.
	 */
	private fun removeLiquibaseLock(jdbc: JdbcTemplate) {
		log.info { "Checking if Liquibase lock has to be released." }
		val locked =
			jdbc.queryForObject("select LOCKED from DATABASECHANGELOGLOCK where ID = 1", Boolean::class.java)!!
		if (locked) {
			log.info { "Releasing Liquibase lock." }
			jdbc.update("update DATABASECHANGELOGLOCK set LOCKED = false where ID = 1")
			log.info { "Released Liquibase lock." }
		} else {
			log.info { "Liquibase lock has been already released. Nothing to do." }
		}
	}

	/**
	 * If either value is null, because there is no default row or no products, the sequence is
	 * left alone. Otherwise next_val is raised to one past the highest product id. For example,
	 * next_val 10 with max id 15 becomes 16, while next_val 16 stays.
	 */
	private fun fixDefaultHibernateSequence(jdbc: JdbcTemplate) {
		log.info { "Checking if default Hibernate sequence requires fixing." }
		val nextVal = jdbc.queryForObject(
			"""select "next_val" from "hibernate_sequences" where "sequence_name" = 'default'""",
			Int::class.java
		)
		if (nextVal == null) {
			log.info { "Default Hibernate sequence does not require fixing." }
			return
		}
		val maxProductId = jdbc.queryForObject("""select max("id") from "product"""", Int::class.java)
		if (maxProductId == null) {
			log.info { "Default Hibernate sequence does not require fixing." }
			return
		}
		if (nextVal <= maxProductId) {
			val fixedNextVal = maxProductId + 1
			log.info { "Setting default Hibernate sequence to $fixedNextVal." }
			jdbc.update("""update "hibernate_sequences" set "next_val" = $fixedNextVal where "sequence_name" = 'default'""")
		} else {
			log.info { "Default Hibernate sequence does not require fixing." }
		}
	}

	/**
	 * No DataSource bean exists yet at this event, so a standalone one is built from the
	 * spring.datasource properties, with the driver class instantiated reflectively.
	 */
	private fun dataSource(environment: Environment): SimpleDriverDataSource {
		val driverClassName = environment.getProperty("spring.datasource.driver-class-name")
		val driver = Class.forName(driverClassName).getDeclaredConstructor().newInstance() as Driver
		val url = environment.getRequiredProperty("spring.datasource.url")
		val username = environment.getRequiredProperty("spring.datasource.username")
		val password = environment.getProperty("spring.datasource.password", "")
		return SimpleDriverDataSource(driver, url, username, password)
	}
}
