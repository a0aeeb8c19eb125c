/*
 * Builds a CSV export of a room's orders and returns it as a string. The header row combines the
 * fixed Header labels with dynamic columns: binding attribute columns taken from the room's
 * products, and user and operator-only custom field columns taken from the orders themselves.
 * rowContent turns each order into a map keyed by those same label strings, and CsvMapWriter looks
 * every header label up in that map to fill the row. Timestamps are shown at the caller's UTC
 * offset, every cell is quoted, and the text starts with a U+FEFF byte order mark.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.product.ProductRepository
import com.brarorex.barista.domain.product.attributes.BindingOption
import com.brarorex.barista.integration.domain.AccountType

import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.math.RoundingMode
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import org.springframework.stereotype.Service
import org.supercsv.io.CsvMapWriter
import org.supercsv.prefs.CsvPreference
import org.supercsv.quote.AlwaysQuoteMode

@Service
class OrdersReportService(
  applicationSettings: ApplicationSettings,
  private val productRepository: ProductRepository
) {

  /**
   * Read once at construction, so every report uses the currency and scale the settings held when
   * this service was created.
   */
  private val currency = applicationSettings.currency
  private val decimalPlaces = applicationSettings.decimalPlaces
  /**
   * A 24-hour clock is used for timestamps, and the date-only pattern applies just to the due
   * date.
   */
  private val dateTimePattern = "yyyy/MM/dd HH:mm:ss"
  private val datePattern = "yyyy/MM/dd"
  /**
   * Combined with the offset in csvContent, this gives zone IDs such as UTC+09:30.
   */
  private val zonePrefix = "UTC"
  /**
   * Written ahead of the header so that readers which look for a BOM decode the text as UTF-8.
   */
  private val utfBom: Char = '\uFEFF' // UTF-8 Byte Order Mark (BOM)

  /**
   * During an export, all users will have the same fields
   * in their custom attribute values, even if they're not set.
   */
  private enum class Header(val label: String) {
    /**
     * Each label serves both as a column title and as the map key in rowContent, so renaming one
     * changes both. Column order comes from buildHeader, not from the order of these entries.
     */
    DATE_SUBMITTED("Date submitted"),
    ORDER_NUMBER("Order number"),
    ROOM_NAME("Room name"),
    TITLE("Title"),
    USERNAME("Username"),
    CUSTOMER_NAME("Customer name"),
    EMAIL("Email"),
    ORDER_STATUS("Order status"),
    LAST_STATUS_UPDATE("Last status update"),
    DUE("Due date"),
    CHARGED("Charged"),
    CHARGED_AMOUNT("Charged amount"),
    CHARGED_TIME("Charged time"),
    CHARGED_BY_OPERATOR("Charged by operator"),
    CHARGED_ACCOUNT_TYPE("Charged account type"),
    CHARGED_ACCOUNT_NAME("Charged account name"),
    PRODUCT_NAME("Product name"),
    FILENAME("Filename"),
    PHYSICAL_DOCUMENT("Physical document"),
    COPIES("Copies"),
    PAPER_SIZE("Paper size"),
    PAPER_COLOR("Paper color"),
    PAPER_TYPE("Paper type"),
    PRINT_COLOR("Print color"),
    SINGLE_OR_DOUBLE_SIDED("Single or double sided"),
    BINDING("Binding"),
    FRONT_COVER("Front cover"),
    FRONT_COVER_PRINT_ON_COVER("Front cover Print on cover"),
    BACK_COVER("Back cover"),
    HOLE_PUNCHING("Hole punching"),
    LAMINATING("Laminating"),
    CUTTING("Cutting"),
    COLLATING("Collating"),
    FOLDING("Folding"),
    PACKAGING("Packaging"),
    MATERIAL_NAME("Material name"),
    MATERIAL_COLOR("Material color"),
    DELIVERY_OPTION("Delivery option"),
    DELIVERY_LABEL("Delivery label"),
    DELIVERY_DETAILS("Delivery details"),
    PROOF_REQUIRED("Proof required"),
    TOTAL_COLOR_PAGES("Total color pages"),
    TOTAL_GRAYSCALE_PAGES("Total grayscale pages"),
    ADDITIONAL_INSTRUCTIONS("Additional instructions")
  }

  /**
   * The header is static fields, plus any custom attributes supplied by users.
   * This needs to be built at runtime based on all the supplied
   * order details, so that users don't loose data.
   */
  private fun buildHeader(roomId: Long, orders: List<Order>) = arrayOf(
    Header.DATE_SUBMITTED.label,
    Header.ORDER_NUMBER.label,
    Header.ROOM_NAME.label,
    Header.TITLE.label,
    Header.USERNAME.label,
    Header.CUSTOMER_NAME.label,
    Header.EMAIL.label,
    Header.ORDER_STATUS.label,
    Header.LAST_STATUS_UPDATE.label,
    Header.DUE.label,
    Header.CHARGED.label,
    Header.CHARGED_AMOUNT.label,
    Header.CHARGED_TIME.label,
    Header.CHARGED_BY_OPERATOR.label,
    Header.CHARGED_ACCOUNT_TYPE.label,
    Header.CHARGED_ACCOUNT_NAME.label,
    Header.PRODUCT_NAME.label,
    Header.FILENAME.label,
    Header.PHYSICAL_DOCUMENT.label,
    Header.COPIES.label,
    Header.PAPER_SIZE.label,
    Header.PAPER_COLOR.label,
    Header.PAPER_TYPE.label,
    Header.PRINT_COLOR.label,
    Header.SINGLE_OR_DOUBLE_SIDED.label,
    Header.BINDING.label,
    // Binding attributes, grouped together with Binding
    *bindingAttributeHeaders(roomId),
    Header.FRONT_COVER.label,
    Header.FRONT_COVER_PRINT_ON_COVER.label,
    Header.BACK_COVER.label,
    Header.HOLE_PUNCHING.label,
    Header.LAMINATING.label,
    Header.CUTTING.label,
    Header.COLLATING.label,
    Header.FOLDING.label,
    Header.PACKAGING.label,
    Header.MATERIAL_NAME.label,
    Header.MATERIAL_COLOR.label,
    // User supplied custom fields header, grouped together
    *customFieldHeaders(orders),
    // Operator only custom fields header, grouped together
    *customOperatorOnlyFieldHeaders(orders),
    Header.DELIVERY_OPTION.label,
    Header.DELIVERY_LABEL.label,
    Header.DELIVERY_DETAILS.label,
    Header.PROOF_REQUIRED.label,
    Header.TOTAL_COLOR_PAGES.label,
    Header.TOTAL_GRAYSCALE_PAGES.label,
    Header.ADDITIONAL_INSTRUCTIONS.label
  )

  /**
   * Collects "group field" names across all orders. distinct keeps the first occurrence, so
   * columns follow first use. For example, fields Dept, Code in one order and Code, Ref in a later
   * one give Dept, Code, Ref. Orders with no custom group add nothing.
   */
  private fun customFieldHeaders(orders: List<Order>) =
    orders
      .mapNotNull { it.custom }
      .flatMap { custom ->
        custom.fields.map { field -> "${custom.name} ${field.name}" }
      }
      .distinct()
      .toTypedArray()

  /**
   * Works like customFieldHeaders, but over the operator-only group. Its columns follow the user
   * custom columns.
   */
  private fun customOperatorOnlyFieldHeaders(orders: List<Order>) =
    orders
      .mapNotNull { it.customOperatorOnly }
      .flatMap { custom ->
        custom.fields.map { field -> "${custom.name} ${field.name}" }
      }
      .distinct()
      .toTypedArray()

  /**
   * Comes from the room's product definitions rather than from the orders, so these columns appear
   * even when no order picked that binding. Products without a binding and options with null
   * attributes add no columns. An order attribute whose "option attribute" key is missing here
   * never reaches the output, because the writer only emits header keys.
   */
  private fun bindingAttributeHeaders(roomId: Long) =
    productRepository.findByRoom(roomId)
      .mapNotNull { product -> product.definition.attributes?.binding }
      .flatMap { binding ->
        binding.options
          .filter { bindingOption ->
            // don't include fields without attributes
            bindingOption.attributes != null
          }
          .flatMap { bindingOption: BindingOption ->
            bindingOption.attributes.map { attribute -> "${bindingOption.name} ${attribute.name}" }
          }
      }
      .distinct()
      .toTypedArray()

  /**
   * The report function, returns a CSV of the supplied order details.
   * This is responsible for initializing the Writer, and converting
   * the details from the Order domain to the DTOs required by CSVWriter.
   * Out of all functions here, this one is pretty well tied to SuperCSV
   * as that's the intent of the csv library, to convert from a well defined
   * Bean to handle the CSV-isms. But the order details have dynamic fields
   * based on user attributes, and can actually just be converted into a Map.
   *
   * This returns the string contents.
   */
  @Throws(IOException::class)
  fun csvContent(roomId: Long, orders: List<Order>, utcOffsetMinutes: Int): String {
    // Built once and used both as the header row and as the name mapping for every row, which
    // keeps the cells aligned with their titles.
    val header = buildHeader(roomId, orders)
    // Uses a double-quote quote character, a comma delimiter and "\n" line endings.
    // AlwaysQuoteMode quotes every cell, numbers included.
    val prefs = CsvPreference.Builder('"', ','.code, "\n")
      .useQuoteMode(AlwaysQuoteMode())
      .build()
    // The offset arrives in minutes and is converted to seconds, so 570 becomes 34200 seconds, or
    // UTC+09:30. ZoneOffset accepts at most ±18 hours and throws a DateTimeException beyond that.
    val dateTimeFormatter =
      DateTimeFormatter.ofPattern(dateTimePattern)
        .withZone(ZoneId.ofOffset(zonePrefix, ZoneOffset.ofTotalSeconds(utcOffsetMinutes * 60)))
    val dateFormatter =
      DateTimeFormatter.ofPattern(datePattern)
        .withZone(ZoneId.ofOffset(zonePrefix, ZoneOffset.ofTotalSeconds(utcOffsetMinutes * 60)))

    // PrintWriter over a Writer passes characters straight through, so the BOM lands in the buffer
    // before the CSV writer adds anything.
    StringWriter().use { stringWriter ->
      PrintWriter(stringWriter).print(utfBom)
      CsvMapWriter(stringWriter, prefs).use { csvWriter ->
        csvWriter.writeHeader(*header)
        // Each map is read in header order. Header labels absent from the map give empty cells,
        // and map keys absent from the header are ignored.
        orders.forEach { order ->
          csvWriter.write(rowContent(order, dateTimeFormatter, dateFormatter), *header)
        }
        // Flushing pushes any pending CSV output into the StringWriter before the buffer is read.
        // The return runs inside use, so the writers close after the string has been taken.
        csvWriter.flush()

        return stringWriter.toString()
      }
    }
  }

  /**
   * Builds one order's cells. Every key must match a buildHeader string exactly, or the value is
   * dropped.
   */
  private fun rowContent(order: Order, dateTimeFormatter: DateTimeFormatter, dateFormatter: DateTimeFormatter): Map<String, Any?> {
    val content = HashMap<String, Any?>()

    content[Header.DATE_SUBMITTED.label] = dateTimeFormatter.format(order.submitted)
    content[Header.ORDER_NUMBER.label] = order.id
    content[Header.ROOM_NAME.label] = order.room.name
    content[Header.TITLE.label] = asPlainText(order.title)
    content[Header.USERNAME.label] = order.user.name
    content[Header.CUSTOMER_NAME.label] = order.user.fullName
    content[Header.EMAIL.label] = order.user.email
    content[Header.ORDER_STATUS.label] = order.status.name
    // Null optional values, here and below, become empty cells rather than placeholder text.
    content[Header.LAST_STATUS_UPDATE.label] = order.statusUpdated?.let {
      dateTimeFormatter.format(it)
    }
    content[Header.DUE.label] = order.due?.let {
      dateFormatter.format(it)
    }
    content[Header.CHARGED.label] = if (order.payment.charged) "Yes" else "No"
    // Rounds half up to the configured scale and prefixes the currency. For example, 12.345 with 2
    // places and "$" gives "$12.35".
    content[Header.CHARGED_AMOUNT.label] = order.payment.amount?.run {
      currency + setScale(decimalPlaces, RoundingMode.HALF_UP)
    }
    content[Header.CHARGED_TIME.label] = order.payment.chargedTime?.run {
      dateTimeFormatter.format(this)
    }
    content[Header.CHARGED_BY_OPERATOR.label] = order.payment.chargedBy?.name
    content[Header.CHARGED_ACCOUNT_TYPE.label] = chargedAccountType(order)
    content[Header.CHARGED_ACCOUNT_NAME.label] = chargedAccountName(order)
    content[Header.PRODUCT_NAME.label] = order.product.name
    // Only the first job file's name is shown, while the page totals below add up across all
    // files.
    content[Header.FILENAME.label] = order.jobFiles.firstOrNull()?.name
    // An order with no uploaded files is counted as a physical document.
    content[Header.PHYSICAL_DOCUMENT.label] = if (order.jobFiles.isEmpty()) "Yes" else "No"
    content[Header.COPIES.label] = order.copies?.quantity
    content[Header.PAPER_SIZE.label] = order.paperStock?.size
    content[Header.PAPER_COLOR.label] = order.paperStock?.color
    content[Header.PAPER_TYPE.label] = order.paperStock?.type
    content[Header.PRINT_COLOR.label] = order.color?.let { if (it.enabled) "Color" else "Grayscale" }
    content[Header.SINGLE_OR_DOUBLE_SIDED.label] = order.printOnBothSides?.let { if (it.enabled) "Double sided" else "Single sided" }
    content[Header.BINDING.label] = order.binding?.name
    // Group all the binding attributes with the binding
    order.binding?.let { binding ->
      binding.attributes.forEach { attribute ->
        content["${binding.name} ${attribute.name}"] = attribute.value
      }
    }
    content[Header.FRONT_COVER.label] = order.frontCover?.name
    content[Header.FRONT_COVER_PRINT_ON_COVER.label] = order.frontCover?.printOnCover
    content[Header.BACK_COVER.label] = order.backCover?.name
    content[Header.HOLE_PUNCHING.label] = order.holePunching?.name
    content[Header.LAMINATING.label] = order.laminating?.name
    content[Header.CUTTING.label] = order.cutting?.name
    content[Header.COLLATING.label] = order.collating?.name
    content[Header.FOLDING.label] = order.folding?.name
    content[Header.PACKAGING.label] = order.packaging?.name
    content[Header.MATERIAL_NAME.label] = order.material?.name
    content[Header.MATERIAL_COLOR.label] = order.material?.colorName
    // Group all the custom attributes with a name
    order.custom?.let { customAttribute ->
      customAttribute.fields.forEach { field ->
        content["${customAttribute.name} ${field.name}"] = asPlainText(field.value)
      }
    }
    // Group all the custom attributes with a name
    order.customOperatorOnly?.let { customAttribute ->
      customAttribute.fields.forEach { field ->
        content["${customAttribute.name} ${field.name}"] = asPlainText(field.value)
      }
    }
    content[Header.DELIVERY_OPTION.label] = order.deliveryOptionName
    content[Header.DELIVERY_LABEL.label] = order.deliveryOptionDetailsLabel
    content[Header.DELIVERY_DETAILS.label] = order.deliveryOptionDetails
    content[Header.PROOF_REQUIRED.label] = order.proofRequired?.name
    // sumOf over an empty file list gives zero, so physical documents report 0 pages rather than
    // an empty cell.
    content[Header.TOTAL_COLOR_PAGES.label] = order.jobFiles.sumOf { jobFiles -> jobFiles.pageMetadata.colorPages }
    content[Header.TOTAL_GRAYSCALE_PAGES.label] = order.jobFiles.sumOf { jobFiles -> jobFiles.pageMetadata.grayscalePages }
    content[Header.ADDITIONAL_INSTRUCTIONS.label] = asPlainText(order.additionalInstructions)

    return content
  }

  /**
   * PERSONAL maps to USER and any other type maps to SHARED. If no account was charged, the result
   * is null.
   */
  private fun chargedAccountType(order: Order) = order.payment.account?.run {
    if (type == AccountType.PERSONAL) "USER" else "SHARED"
  }

  /**
   * For personal accounts, this shows the ordering user's name instead of the account's own name.
   */
  private fun chargedAccountName(order: Order) = order.payment.account?.run {
    if (type == AccountType.PERSONAL) order.user.name else name
  }

  /**
   * Text that a spreadsheet would read as a formula gets a leading apostrophe so it shows as text.
   */
  private fun asPlainText(value: Any?): Any? =
    if (value is String && value.isNotEmpty() && value[0] in "=+-@\t\r") "'$value" else value
}
