/*
 * A Liquibase custom change that moves each room's product JSON files into the product table.
 * generateStatements loads rooms from the database and lists each room's JSON definitions on disk.
 * It treats rooms that have product rows but no files as holding examples and deletes those rows.
 * For rooms with files, it parses and re-serializes each file, together with its description, into
 * an UPDATE of the matching product row. Files that fail to parse or read are logged and skipped.
 */
package com.brarorex.barista.migration

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.brarorex.barista.domain.product.parser.ProductDefinitionParser
import liquibase.database.Database
import liquibase.statement.SqlStatement
import liquibase.statement.core.DeleteStatement
import liquibase.statement.core.UpdateStatement
import mu.KotlinLogging
import java.nio.file.Files
import java.nio.file.Paths

class MigrateProductFiles : MigrateProductsConfiguration() {

    private val log = KotlinLogging.logger {}

    private val productDefinitionParser = ProductDefinitionParser()

    /**
     * Null properties are omitted, so the stored JSON leaves out every null field, including the
     * cleared auditChangeLog.
     */
    private val jsonWriter = jacksonObjectMapper()
        .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        .writerWithDefaultPrettyPrinter()

    override fun getConfirmationMessage(): String {
        return "Migration of product configuration files has been completed."
    }

    override fun generateStatements(database: Database): Array<SqlStatement> {
        val rooms = fetchRooms(database)
        if (rooms.isEmpty()) {
            log.info { "No rooms found. Products configuration migration is not needed." }
            return arrayOf()
        }

        val roomsWithFiles = rooms.map { it to listProductFiles(it) }
        val (roomsWithExamples, roomsWithRealProducts) = roomsWithFiles
            .partition { (room, products) -> room.numberOfProducts > 0 && products.isEmpty() }

        if (roomsWithExamples.isNotEmpty()) {
            log.info { "Deleting example products from ${roomsWithExamples.map { (room, _) -> room }}" }
        }
        if (roomsWithRealProducts.isNotEmpty()) {
            val productFiles = roomsWithRealProducts
                .flatMap { (_, products) -> products }
                .joinToString("\n\t")
            log.info { "Migrating the following product configuration files:\n\t$productFiles" }
        }

        val result = roomsWithRealProducts
            .flatMap { (_, products) -> products }
            .map { migrateProductsFiles(database, it) }

        result.filterIsInstance<ProductMigrationResult.Failure>()
            .forEach { log.info { it.message } }

        // Delete statements come before the update statements in the returned array.
        return roomsWithExamples.map { (room, _) -> deleteExampleProducts(room) }
            .plus(
                result
                    .filterIsInstance<ProductMigrationResult.Success>()
                    .map { it.statement }
            )
            .toTypedArray()
    }

    private fun deleteExampleProducts(room: Room): SqlStatement = DeleteStatement(
        null,
        null,
        "product"
    ).apply { setWhere("\"room_id\" = ${room.id}") }

    private fun listProductFiles(room: Room): List<ProductFiles> {
        // The path is relative to the working directory, so files are found only when the process
        // starts from the directory that holds config.
        val roomDir = Paths.get("./config/rooms/${room.shortName}/products")

        return if (Files.notExists(roomDir)) {
            emptyList()
        } else {
            // Only regular .json files count as definitions. Each is paired with the same-named
            // .md file beside it, even if that file does not exist, in which case reading it fails
            // later.
            Files.newDirectoryStream(roomDir) { path ->
                path.toFile().run {
                    isFile && extension == "json"
                }
            }.use { stream ->
                stream.map { path ->
                    val file = path.toFile()
                    val description = roomDir.resolve("${file.nameWithoutExtension}.md")

                    ProductFiles(room, file, description.toFile())
                }
            }
        }
    }

    private fun migrateProductsFiles(
        database: Database,
        productFiles: ProductFiles
    ): ProductMigrationResult {
        // runCatching turns parser or serialization errors into a Failure for this file, so one
        // bad file does not abort the whole change.
        val definitionResult = runCatching {
            val definition = productDefinitionParser(productFiles.definition.readText())
            // The pair holds the product name, used to find the row, and the JSON of the
            // definition with auditChangeLog set to null so that it is dropped.
            definition.name to jsonWriter.writeValueAsString(definition.copy(auditChangeLog = null))
        }
        val definitionResultException = definitionResult.exceptionOrNull()
        if (definitionResultException != null) {
            return ProductMigrationResult.Failure(
                "Error migrating product deinition JSON",
                productFiles,
                definitionResultException
            )
        }
        val definition = definitionResult.getOrNull()

        // A missing .md file throws here and produces a Failure, so that product is left
        // unchanged.
        val descriptionResult = runCatching { productFiles.description.readText() }
        val descriptionResultException = descriptionResult.exceptionOrNull()
        if (descriptionResultException != null) {
            return ProductMigrationResult.Failure(
                "Error migrating product description",
                productFiles,
                descriptionResultException
            )
        }
        val productDescription = descriptionResult.getOrNull()

        val statement = UpdateStatement(null, null, "product").apply {
            // The row is matched by room id and product name. A definition whose name matches no
            // row produces an update that changes nothing.
            setWhereClause("\"room_id\" = ${productFiles.room.id} and \"name\" = '${database.escapeStringForDatabase(definition?.first)}'")
            addNewColumnValue("definition", definition?.second)
            addNewColumnValue("description", productDescription)
        }

        return ProductMigrationResult.Success(productFiles, statement)
    }
}
