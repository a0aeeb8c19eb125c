/*
 * Serves HTTP endpoints that fill the database with randomly generated users and orders, and that
 * wipe all orders. It is active only under the dev and demo profiles. Order generation loads one
 * room's products, delivery options and visible statuses, plus every user, then builds each order
 * from a random SubmitOrderRequest whose optional sections are filled only where the chosen
 * product's definition has that attribute. Each order gets its own text job file, written to
 * JobFileStore before its JobFile row is saved. Generated entities are saved in batches of 50
 * within one transaction. Upper limits: 1000 orders and 100 users per call.
 */
package com.brarorex.barista.web.demo

import com.brarorex.barista.domain.comment.CommentRepository
import com.brarorex.barista.domain.deliveryoption.DeliveryOption
import com.brarorex.barista.domain.deliveryoption.DeliveryOptionRepository
import com.brarorex.barista.domain.jobfile.JobFile
import com.brarorex.barista.domain.jobfile.JobFileRepository
import com.brarorex.barista.domain.jobfile.JobFileStore
import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.order.OrderRepository
import com.brarorex.barista.domain.order.events.OrdersUpdatedEvent
import com.brarorex.barista.domain.ordernotification.OrderNotificationRepository
import com.brarorex.barista.domain.orderstatus.OrderStatus
import com.brarorex.barista.domain.orderstatus.OrderStatusRepository
import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.domain.product.ProductRepository
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.domain.user.User
import com.brarorex.barista.domain.user.UserRepository
import com.brarorex.barista.integration.domain.AccountType
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.orders.requests.SubmitOrderRequest
import com.brarorex.barista.web.orders.requests.dto.AccountDTO
import com.brarorex.barista.web.orders.requests.dto.BindingAttributeDTO
import com.brarorex.barista.web.orders.requests.dto.BindingDTO
import com.brarorex.barista.web.orders.requests.dto.ColorDTO
import com.brarorex.barista.web.orders.requests.dto.CopiesDTO
import com.brarorex.barista.web.orders.requests.dto.CustomDTO
import com.brarorex.barista.web.orders.requests.dto.CustomFieldDTO
import com.brarorex.barista.web.orders.requests.dto.FrontCoverDTO
import com.brarorex.barista.web.orders.requests.dto.JobFileDTO
import com.brarorex.barista.web.orders.requests.dto.MaterialDTO
import com.brarorex.barista.web.orders.requests.dto.PackagingDTO
import com.brarorex.barista.web.orders.requests.dto.PaperStockDTO
import com.brarorex.barista.web.orders.requests.dto.PrintOnBothSidesDTO
import com.brarorex.barista.web.orders.requests.dto.SimpleOptionDTO
import mu.KotlinLogging
import net.datafaker.Faker
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Profile
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Random

private const val MAX_NUMBER_OF_ORDERS = 1000

private const val MAX_NUMBER_OF_USERS = 100

/**
 * The bean exists only when the dev or demo profile is active, and every endpoint under /api/demo
 * answers with JSON.
 */
@Profile("dev", "demo")
@RestController
@RequestMapping(value = ["/api/demo"], produces = [MediaType.APPLICATION_JSON_VALUE])
class DemoController(
    private val eventPublisher: ApplicationEventPublisher,
    private val roomRepository: RoomRepository,
    private val orderRepository: OrderRepository,
    private val userRepository: UserRepository,
    private val commentRepository: CommentRepository,
    private val productRepository: ProductRepository,
    private val deliveryOptionRepository: DeliveryOptionRepository,
    private val jobFileRepository: JobFileRepository,
    private val orderStatusRepository: OrderStatusRepository,
    private val orderNotificationRepository: OrderNotificationRepository,
    private val jobFileStore: JobFileStore
) {

    private val log = KotlinLogging.logger {}
    /**
     * One Faker instance, using the Australian English locale, is shared by all requests and
     * supplies names, titles, notes, addresses and file text.
     */
    private val faker = Faker(Locale("en", "AU"))

    /**
     * This single-field body is used for both error and success replies, so clients always get a
     * message string.
     */
    data class DemoResponse(val message: String)

    /**
     * Runs in one transaction, so the job file rows and the orders saved by this call commit or
     * roll back together.
     */
    @GetMapping("/orders")
    @Transactional
    fun orders(
        @RequestParam(defaultValue = "20") count: Int,
        @RequestParam roomId: Long?
    ): ResponseEntity<Any> {
        // Counts above 1000 are refused. A count of zero or below gives an empty range at the map
        // step, so no orders are built, yet the reply still reports the count.
        if (count > MAX_NUMBER_OF_ORDERS) return ResponseEntity.badRequest()
            .body(DemoResponse("Provided number of orders $count exceedes allowed maximum of $MAX_NUMBER_OF_ORDERS."))

        // This check runs before the room lookup so that first() in the no-roomId branch always
        // has a room to return.
        if (roomRepository.count() == 0L) return ResponseEntity.badRequest().body(
            DemoResponse("Cannot create orders. No rooms exist.")
        )

        // Without roomId the first room from find() is used. An unknown roomId gets a 400 reply
        // instead of an exception.
        val room = if (roomId == null) {
            roomRepository.find().first()
        } else {
            roomRepository.find(roomId) ?: return ResponseEntity.badRequest().body(
                DemoResponse("Cannot create orders. Room $roomId does not exist.")
            )
        }

        // Every generated order uses a product from this one room.
        val products = productRepository.findByRoom(room.id)
        if (products.isEmpty()) {
            return ResponseEntity.badRequest().body(
                DemoResponse("Cannot create orders. Room ${room.id} has no products defined.")
            )
        }

        // Only a null result is rejected here. A non-null list is passed on as it is.
        val deliveryOptions = deliveryOptionRepository.find(room.id) ?: return ResponseEntity.badRequest().body(
            DemoResponse("Cannot create orders. Room ${room.id} has no delivery options defined.")
        )

        // Every existing user is a candidate customer. With no users, first() in createOrder
        // throws, and that exception is rethrown wrapped.
        val users = userRepository.findAll()
        // Hidden statuses are excluded, so generated orders only get statuses that are shown.
        val statuses = orderStatusRepository.findByRoom(room.id, deleted = false)

        log.info { "Creating $count orders." }

        // Orders are built one at a time, and each build already saves its own job file row and
        // stored file.
        val orders = (1..count).map { createOrder(users, products, deliveryOptions, statuses, room) }

        // Orders are saved in chunks of 50. For example, 120 orders give three saveAll calls of
        // 50, 50 and 20.
        orders.chunked(50).forEach { orderRepository.saveAll(it) }
        return ResponseEntity.ok(DemoResponse("Created $count orders."))
    }

    /**
     * Removes every order in the system, not only generated ones, and is not limited to the
     * calling principal.
     */
    @DeleteMapping("/orders")
    fun ordersDelete(@AuthenticationPrincipal principal: BaristaPrincipal): ResponseEntity<Any> {
        // deleteAllInBatch issues a single bulk delete without entity cascades, so comments and
        // notifications are cleared explicitly before the orders themselves.
        commentRepository.deleteAllInBatch()
        orderNotificationRepository.deleteAllInBatch()
        orderRepository.deleteAllInBatch()
        // Stored job file contents are cleared after the order rows are gone.
        jobFileStore.clean()
        // The event carries the caller's id and created = true, so listeners are told to reload
        // their order views.
        eventPublisher.publishEvent(OrdersUpdatedEvent(principal.id, created = true))
        return ResponseEntity.ok(DemoResponse("Deleted all orders."))
    }

    @GetMapping("/users")
    @Transactional
    fun users(
        @RequestParam(defaultValue = "20") count: Int,
        @RequestParam(defaultValue = "") prefix: String
    ): ResponseEntity<Any> {
        // At most 100 users are created per call.
        if (count > MAX_NUMBER_OF_USERS) return ResponseEntity.badRequest().body(
            DemoResponse("Provided number of users $count exceeds allowed maximum of $MAX_NUMBER_OF_USERS.")
        )

        // New external ids continue after the highest existing one. With no users the base is
        // 1,000,000, so ids start at 1,000,001. With a maximum of 1,000,020 and a count of 5, the
        // new ids are 1,000,021 to 1,000,025.
        val externalId = userRepository.findAll().maxOfOrNull { it.externalId } ?: 1_000_000

        log.info { "Creating $count random users." }

        // The inclusive range yields exactly count ids, one per user.
        val users = (externalId + 1..externalId + count).map { createUser(it, prefix) }

        users.chunked(50).forEach { userRepository.saveAll(it) }

        log.info { "$count users have been created successfully." }

        return ResponseEntity.ok(DemoResponse("Created $count users."))
    }

    /**
     * Builds an unsaved User from Faker names, with the prefix applied to the first name, the last
     * name and the login name.
     */
    private fun createUser(externalId: Long, prefix: String): User {
        val firstName = prefix + faker.name().firstName()
        val lastName = prefix + faker.name().lastName()
        // firstName already starts with the prefix, so it is removed before lowercasing and added
        // back once. For example, prefix "demo" and first name "Ava" give firstName "demoAva" and
        // a name such as "demoava42", with a suffix from 0 to 1998.
        val name = prefix + firstName.removePrefix(prefix).lowercase() + Random().nextInt(1999)
        val fullName = "$firstName $lastName"
        val email = "$name@example.com"

        // Generated users are never admins.
        return User(externalId, name, fullName, email, false)
    }

    /**
     * Picks a random customer, status, delivery option and product with shuffled().first(), which
     * throws if any of those lists is empty.
     */
    private fun createOrder(
        users: List<User>,
        products: List<Product>,
        deliveryOptions: List<DeliveryOption>,
        statuses: List<OrderStatus>,
        room: Room
    ): Order {
        try {
            val customer = users.shuffled().first()
            val status = statuses.shuffled().first()
            val deliveryOption = deliveryOptions.shuffled().first()
            // Each order gets a fresh job file, created and saved before the product is chosen.
            val jobFile = createJobFile(customer)

            val product = products.shuffled().first()
            val attributes = product.definition.attributes

            // An address is generated only when the delivery option asks for details through its
            // label.
            val addressDetails = if (deliveryOption.detailsLabel != null) fakeAddress() else null

            // The request mirrors a client submission with the account fixed to id 1 of type
            // PERSONAL. In the custom sections, fields without an option list get a Faker beer
            // name as free text.
            val request = SubmitOrderRequest(
                userId = customer.id,
                title = faker.book().title(),
                chargeAccount = AccountDTO(
                    1,
                    AccountType.PERSONAL
                ),
                additionalInstructions = faker.lorem().sentence(),
                deliveryOptionName = deliveryOption.name,
                deliveryOptionDescription = deliveryOption.description,
                deliveryOptionDetailsLabel = deliveryOption.detailsLabel,
                deliveryOptionDetails = addressDetails,
                jobFiles = listOf(JobFileDTO(jobFile.id)),
                physicalCopySupplied = false,
                productId = product.id,
                due = attributes?.due?.visible?.let { Instant.now().plus(Duration.ofDays(1 + Random().nextInt(7).toLong())) },
                copies = attributes?.copies?.let { CopiesDTO(1L + Random().nextInt(100)) },
                color = attributes?.color?.let { ColorDTO(Random().nextBoolean()) },
                printOnBothSides = attributes?.printOnBothSides?.let { PrintOnBothSidesDTO(Random().nextBoolean()) },
                paperStock = attributes?.paperStock?.let {
                    // A random paper option supplies size, color and type together, so the three
                    // always match an existing option.
                    val paper = it.options.shuffled().first()
                    PaperStockDTO(paper.size, paper.color, paper.type)
                },
                collating = attributes?.collating?.let { SimpleOptionDTO(it.options.shuffled().first().name) },
                frontCover = attributes?.frontCover?.let {
                    val option = it.options.shuffled().first()
                    // Only a printable front cover gets a print choice, picked from the two fixed
                    // strings. Otherwise the choice is null.
                    FrontCoverDTO(option.name, if (option.isPrintable) listOf("Blank cover", "First page as cover").shuffled().first() else null)
                },
                backCover = attributes?.backCover?.let { SimpleOptionDTO(it.options.shuffled().first().name) },
                binding = attributes?.binding?.let {
                    // The binding option is picked first, because its sub-attributes come from
                    // that chosen option.
                    val option = it.options.shuffled().first()
                    BindingDTO(
                        option.name,
                        subAttributes = option.attributes?.map { attr ->
                            val attrOption = attr.options.shuffled().first()
                            // Each sub-attribute of the chosen binding gets one randomly picked
                            // option name.
                            BindingAttributeDTO(attr.name, attrOption.name)
                        }
                    )
                },
                cutting = attributes?.cutting?.let { SimpleOptionDTO(it.options.shuffled().first().name) },
                holePunching = attributes?.holePunching?.let { SimpleOptionDTO(it.options.shuffled().first().name) },
                folding = attributes?.folding?.let { SimpleOptionDTO(it.options.shuffled().first().name) },
                packaging = attributes?.packaging?.let { PackagingDTO(it.options.shuffled().first().name) },
                laminating = attributes?.laminating?.let { SimpleOptionDTO(it.options.shuffled().first().name) },
                proofRequired = attributes?.proofRequired?.let {
                    SimpleOptionDTO(it.options.shuffled().first().name)
                },
                material = attributes?.material?.let {
                    // Color name and value stay null when the picked material option has no color.
                    val color = it.options.shuffled().first()
                    MaterialDTO(
                        color.name,
                        colorName = color.color?.name,
                        colorValue = color.color?.value
                    )
                },
                custom = attributes?.custom?.let { definition ->
                    CustomDTO(
                        definition.name,
                        definition.fields.map { field ->
                            CustomFieldDTO(
                                field.name,
                                field.options?.shuffled()?.first()?.name ?: faker.beer().name()
                            )
                        }
                    )
                },
                customOperatorOnly = attributes?.customOperatorOnly?.let { definition ->
                    CustomDTO(
                        definition.name,
                        definition.fields.map { field ->
                            CustomFieldDTO(
                                field.name,
                                field.options?.shuffled()?.first()?.name ?: faker.beer().name()
                            )
                        }
                    )
                }
            )

            // The order links the request, room, product, customer and status with a list holding
            // just the job file created above.
            return Order(request, room, product, customer, status, listOf(jobFile))
        } catch (e: Exception) {
            // Any failure is logged and rethrown as a RuntimeException. Inside the transactional
            // orders call, this makes Spring roll back that call's work.
            log.warn(e) { "Cannot create order." }
            throw RuntimeException(e)
        }
    }

    private fun fakeAddress(): String {
        val address = faker.address()
        // The address is formatted as "street, city".
        return "%s, %s".format(address.streetAddress(), address.city())
    }

    private fun createJobFile(customer: User): JobFile {
        // The file content is a Faker text string turned into a byte stream.
        val fileContent = faker.chuckNorris().fact().byteInputStream()
        // bothify replaces each ? with a random letter and each # with a random digit, giving
        // names like "bandwidth-qx-47.txt".
        val fileName = faker.bothify("${faker.hacker().noun()}-??-##.txt")
        // The content is written to the store first, and the resulting stored file then backs the
        // JobFile row saved for the customer.
        val storedFile = jobFileStore.save(fileName, fileContent)
        return jobFileRepository.save(JobFile(storedFile, customer))
    }
}
