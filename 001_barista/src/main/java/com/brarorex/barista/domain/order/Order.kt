/*
 * Keeps a print order as one persisted entity. The primary constructor assigns every field and
 * then checks the text rules. The request-based constructors trim and wrap incoming values before
 * delegating to it. After creation, most setters are protected, so state changes go through
 * changeStatus, charge and modify. The first two stamp lastActivity, and modify re-runs validate
 * so the same rules hold after an edit. Page metadata for job files is copied from request entries
 * matched to files by id. Embedded option values live in the order's own row, while the one-to-one
 * children and job files are cascaded with it.
 */
package com.brarorex.barista.domain.order

import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.cost.CostEstimate
import com.brarorex.barista.domain.jobfile.JobFile
import com.brarorex.barista.domain.jobfile.PageMetadata
import com.brarorex.barista.domain.order.attributes.Binding
import com.brarorex.barista.domain.order.attributes.Color
import com.brarorex.barista.domain.order.attributes.Copies
import com.brarorex.barista.domain.order.attributes.Custom
import com.brarorex.barista.domain.order.attributes.CustomOperatorOnly
import com.brarorex.barista.domain.order.attributes.FrontCover
import com.brarorex.barista.domain.order.attributes.Material
import com.brarorex.barista.domain.order.attributes.Packaging
import com.brarorex.barista.domain.order.attributes.PaperStock
import com.brarorex.barista.domain.order.attributes.PrintOnBothSides
import com.brarorex.barista.domain.order.attributes.SimpleOption
import com.brarorex.barista.domain.orderstatus.OrderStatus
import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.user.User
import com.brarorex.barista.utils.isNotNullNorBlank
import com.brarorex.barista.web.orders.requests.ModifyOrderRequest
import com.brarorex.barista.web.orders.requests.SubmitOrderRequest

import jakarta.persistence.AttributeOverride
import jakarta.persistence.AttributeOverrides
import jakarta.persistence.Basic
import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.JoinTable
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.OrderBy
import jakarta.persistence.TableGenerator

import java.math.BigDecimal
import java.time.Instant

import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

/**
 * When only submitted is given, statusUpdated and lastActivity default to that same instant, so a
 * new order starts with all three equal.
 */
@Entity
class Order(
    room: Room,
    user: User,
    status: OrderStatus,
    submitted: Instant = Instant.now(),
    statusUpdated: Instant = submitted,
    lastActivity: Instant = submitted,
    title: String,
    costEstimate: CostEstimate? = null,
    payment: Payment = Payment(false),
    additionalInstructions: String? = null,
    deliveryOptionName: String,
    deliveryOptionDescription: String,
    deliveryOptionDetailsLabel: String? = null,
    deliveryOptionDetails: String? = null,

    jobFiles: LinkedHashSet<JobFile> = LinkedHashSet(),

    physicalCopySupplied: Boolean = false,
    product: Product,
    due: Instant? = null,
    copies: Copies? = null,
    color: Color? = null,
    printOnBothSides: PrintOnBothSides? = null,
    paperStock: PaperStock? = null,
    collating: SimpleOption? = null,
    frontCover: FrontCover? = null,
    backCover: SimpleOption? = null,
    binding: Binding? = null,
    cutting: SimpleOption? = null,
    holePunching: SimpleOption? = null,
    folding: SimpleOption? = null,
    packaging: Packaging? = null,
    laminating: SimpleOption? = null,
    proofRequired: SimpleOption? = null,
    material: Material? = null,
    custom: Custom? = null,
    customOperatorOnly: CustomOperatorOnly? = null
) {

    /**
     * With a table generator and allocationSize 1, each insert reads and increments next_val in
     * the hibernate_sequences row keyed order_id, and no ids are held in memory between inserts.
     * Until the entity is persisted, id stays 0, which is also what the changeStatus error message
     * would show.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "orderId")
    @TableGenerator(
        name = "orderId",
        table = "hibernate_sequences",
        pkColumnName = "sequence_name",
        valueColumnName = "next_val",
        pkColumnValue = "order_id",
        allocationSize = 1
    )
    var id: Long = 0
        protected set

    @ManyToOne
    lateinit var room: Room
        protected set

    @ManyToOne
    lateinit var user: User
        protected set

    @ManyToOne
    lateinit var status: OrderStatus
        protected set

    @Basic
    lateinit var submitted: Instant
        protected set

    /**
     * The constructor always fills this field, and afterwards only changeStatus changes it.
     */
    @Basic
    var statusUpdated: Instant? = null
        protected set

    /**
     * Both changeStatus and charge move this forward, each to the same instant they write to their
     * own timestamp field.
     */
    @Basic
    lateinit var lastActivity: Instant
        protected set

    @Basic
    lateinit var title: String
        protected set

    /**
     * Unlike most fields, this one has a public setter. Because orphanRemoval is on, assigning a
     * different estimate or null makes the old estimate row a candidate for deletion.
     */
    @OneToOne(
        cascade = [CascadeType.ALL],
        fetch = FetchType.EAGER,
        orphanRemoval = true
    )
    var costEstimate: CostEstimate? = null

    /**
     * The payment is embedded in the order's row, and charge mutates its fields in place rather
     * than replacing it.
     */
    @Embedded
    lateinit var payment: Payment
        protected set

    /**
     * The hint maps this text to a VARCHAR column type.
     */
    @JdbcTypeCode(SqlTypes.VARCHAR)
    var additionalInstructions: String? = null
        protected set

    @Basic
    lateinit var deliveryOptionName: String
        protected set

    @Basic
    lateinit var deliveryOptionDescription: String
        protected set

    @Basic
    var deliveryOptionDetailsLabel: String? = null
        protected set

    @JdbcTypeCode(SqlTypes.VARCHAR)
    var deliveryOptionDetails: String? = null
        protected set

    /**
     * Files are linked through the order_job_files join table, loaded eagerly, returned sorted by
     * id when read back, and saved along with the order through cascade ALL.
     */
    @OneToMany(
        cascade = [CascadeType.ALL],
        fetch = FetchType.EAGER
    )
    @JoinTable(
        name = "order_job_files",
        joinColumns = [JoinColumn(name = "order_id", referencedColumnName = "id")],
        inverseJoinColumns = [JoinColumn(name = "job_file_id", referencedColumnName = "id")]
    )
    @OrderBy("id")
    lateinit var jobFiles: MutableSet<JobFile>
        protected set

    @Basic
    var physicalCopySupplied: Boolean = false
        protected set

    @ManyToOne
    lateinit var product: Product
        protected set

    @Basic
    var productName: String? = null

    @Basic
    var due: Instant? = null
        protected set

    @Embedded
    var copies: Copies? = null
        protected set

    @Embedded
    var color: Color? = null
        protected set

    @Embedded
    var printOnBothSides: PrintOnBothSides? = null
        protected set

    /**
     * Several fields share the SimpleOption type, so each one overrides the name column. Without
     * these overrides, the embedded name properties would map to the same column in one table.
     */
    @Embedded
    @AttributeOverrides(
        AttributeOverride(name = "name", column = Column(name = "collating_name"))
    )
    var collating: SimpleOption? = null
        protected set

    @Embedded
    var paperStock: PaperStock? = null
        protected set

    @Embedded
    var frontCover: FrontCover? = null
        protected set

    @Embedded
    @AttributeOverrides(
        AttributeOverride(name = "name", column = Column(name = "back_cover_name"))
    )
    var backCover: SimpleOption? = null
        protected set

    /**
     * With orphanRemoval, when modify replaces the binding with a new Binding, the previous
     * binding row is no longer referenced and is removed with it.
     */
    @OneToOne(
        cascade = [CascadeType.ALL],
        fetch = FetchType.EAGER,
        orphanRemoval = true
    )
    var binding: Binding? = null
        protected set

    @Embedded
    @AttributeOverrides(
        AttributeOverride(name = "name", column = Column(name = "cutting_name"))
    )
    var cutting: SimpleOption? = null
        protected set

    @Embedded
    @AttributeOverrides(
        AttributeOverride(name = "name", column = Column(name = "hole_punching_name"))
    )
    var holePunching: SimpleOption? = null
        protected set

    @Embedded
    @AttributeOverrides(
        AttributeOverride(name = "name", column = Column(name = "folding_name"))
    )
    var folding: SimpleOption? = null
        protected set

    @Embedded
    var packaging: Packaging? = null
        protected set

    @Embedded
    @AttributeOverrides(
        AttributeOverride(name = "name", column = Column(name = "laminating_name"))
    )
    var laminating: SimpleOption? = null
        protected set

    @Embedded
    @AttributeOverrides(
        AttributeOverride(name = "name", column = Column(name = "proof_required_name"))
    )
    var proofRequired: SimpleOption? = null
        protected set

    @Embedded
    var material: Material? = null
        protected set

    @OneToOne(
        cascade = [CascadeType.ALL],
        fetch = FetchType.EAGER,
        orphanRemoval = true
    )
    var custom: Custom? = null
        protected set

    @OneToOne(
        cascade = [CascadeType.ALL],
        fetch = FetchType.EAGER,
        orphanRemoval = true
    )
    var customOperatorOnly: CustomOperatorOnly? = null
        protected set

    /**
     * Every lateinit property must be assigned here before validate runs, because validate reads
     * title and the delivery fields and would fail on an uninitialised one.
     */
    init {
        this.room = room
        this.user = user
        this.status = status
        this.submitted = submitted
        this.statusUpdated = statusUpdated
        this.lastActivity = lastActivity
        this.title = title
        this.costEstimate = costEstimate
        this.payment = payment
        this.additionalInstructions = additionalInstructions
        this.deliveryOptionName = deliveryOptionName
        this.deliveryOptionDescription = deliveryOptionDescription
        this.deliveryOptionDetailsLabel = deliveryOptionDetailsLabel
        this.deliveryOptionDetails = deliveryOptionDetails
        // A new mutable set is built from the argument, so later add calls in modify change this
        // order's set and not the caller's LinkedHashSet, while insertion order is kept.
        this.jobFiles = jobFiles.toMutableSet()
        this.physicalCopySupplied = physicalCopySupplied
        this.product = product
        this.due = due
        this.copies = copies
        this.color = color
        this.printOnBothSides = printOnBothSides
        this.collating = collating
        this.paperStock = paperStock
        this.frontCover = frontCover
        this.backCover = backCover
        this.binding = binding
        this.cutting = cutting
        this.holePunching = holePunching
        this.folding = folding
        this.packaging = packaging
        this.laminating = laminating
        this.proofRequired = proofRequired
        this.material = material
        this.custom = custom
        this.customOperatorOnly = customOperatorOnly

        // This runs for every construction path, so an order with a blank title or delivery name
        // never finishes construction.
        validate()
    }

    /**
     * This delegates with an empty file list, so no page metadata is copied.
     */
    @Throws(InvalidOrderException::class)
    constructor(request: SubmitOrderRequest, room: Room, product: Product, user: User, status: OrderStatus) : this(
        request, room, product, user, status, emptyList()
    )

    /**
     * Text values are trimmed, and nullable ones stay null when absent. Delivery details that are
     * blank after trimming become null, so label "Desk" with details "   " ends in validate
     * throwing. Every option is wrapped in its attribute type even when the request value is
     * absent.
     */
    @Throws(InvalidOrderException::class)
    constructor(request: SubmitOrderRequest, room: Room, product: Product, user: User, status: OrderStatus, jobFiles: List<JobFile>) : this(
        room = room,
        user = user,
        status = status,
        title = request.title.trim(),
        additionalInstructions = request.additionalInstructions?.trim(),
        deliveryOptionName = request.deliveryOptionName.trim(),
        deliveryOptionDescription = request.deliveryOptionDescription.trim(),
        deliveryOptionDetailsLabel = request.deliveryOptionDetailsLabel?.trim(),
        deliveryOptionDetails = request.deliveryOptionDetails?.trim()?.takeUnless(String::isBlank),
        payment = Payment(account = Account(request.chargeAccount)),
        jobFiles = LinkedHashSet(jobFiles),
        physicalCopySupplied = request.physicalCopySupplied,
        product = product,
        due = request.due,
        copies = Copies(request.copies),
        color = Color(request.color),
        printOnBothSides = PrintOnBothSides(request.printOnBothSides),
        paperStock = PaperStock(request.paperStock),
        collating = SimpleOption(request.collating),
        frontCover = FrontCover(request.frontCover),
        backCover = SimpleOption(request.backCover),
        binding = Binding(request.binding),
        cutting = SimpleOption(request.cutting),
        holePunching = SimpleOption(request.holePunching),
        folding = SimpleOption(request.folding),
        packaging = Packaging(request.packaging),
        laminating = SimpleOption(request.laminating),
        proofRequired = SimpleOption(request.proofRequired),
        material = Material(request.material),
        custom = Custom(request.custom),
        customOperatorOnly = CustomOperatorOnly(request.customOperatorOnly)
    ) {
        // This matches each job file to the request entry with the same id and copies its page
        // counts. Example: files 7 and 9 with a request entry for 9 holding colorPages 3 and
        // grayscalePages 5 give file 9 PageMetadata(3, 5). File 7 keeps its existing metadata, as
        // does any file whose entry has no pageMetadata.
        jobFiles
            .forEach { jobFile ->
                request.jobFiles
                    .find { jobFileDTO -> jobFileDTO.id == jobFile.id }
                    ?.let { jobFileDTO ->
                        jobFileDTO.pageMetadata
                            ?.let {
                                jobFile.pageMetadata = PageMetadata(
                                    colorPages = it.colorPages,
                                    grayscalePages = it.grayscalePages
                                )
                            }
                    }
            }
        validate()
    }

    /**
     * This moves the order to a new status. A charging status is refused with
     * InapplicableStatusException until charge has set payment.charged, so the usual order is
     * charge first, then changeStatus.
     */
    fun changeStatus(status: OrderStatus) {
        if (status.isCharging() && !payment.charged) {
            throw InapplicableStatusException("Cannot update status for unpaid Order {id=$id} to paid status $status.")
        }
        this.status = status
        // A single Instant.now() call feeds both timestamps, so they are exactly equal after a
        // status change.
        Instant.now()
            .let {
                this.statusUpdated = it
                this.lastActivity = it
            }
    }

    /**
     * This records a charge on the embedded payment, replacing any previous amount, adjustment,
     * reason and charger. It does not change status.
     */
    fun charge(amount: BigDecimal, adjustment: BigDecimal? = null, adjustmentReason: String? = null, by: User) {
        payment.charged = true
        payment.amount = amount
        payment.adjustment = adjustment
        // Reasons are cut to their first 255 characters, so a 300-character reason keeps 255, and
        // null stays null.
        payment.adjustmentReason = adjustmentReason?.take(255)
        payment.chargedBy = by
        Instant.now()
            .let {
                // The payment time and lastActivity share one instant here, just as the two
                // timestamps do in changeStatus.
                payment.chargedTime = it
                lastActivity = it
            }
    }

    /**
     * This applies a partial update. A null request field means leave unchanged, so this method
     * cannot clear a value back to null.
     */
    @Throws(InvalidOrderException::class)
    fun modify(request: ModifyOrderRequest, filesAdded: List<JobFile>, modifiedBy: User) {
        // Metadata is set on the added files before they join the set. An entry whose id matches
        // no added file gives a null jobFile, and the safe call skips it.
        if (filesAdded.isNotEmpty()) {
            request.jobFilesAdded
                .forEach {
                    val jobFile = filesAdded.find { jobFile -> jobFile.id == it.id }
                    it.pageMetadata
                        ?.run {
                            jobFile?.pageMetadata = PageMetadata(
                                colorPages = colorPages,
                                grayscalePages = grayscalePages
                            )
                        }
                }
            jobFiles.addAll(filesAdded)
        }
        // The lookup runs over jobFiles after the additions above, so an entry can refer to a file
        // added in this same call.
        request.jobFilesModified
            .forEach {
                val jobFile = jobFiles.find { jobFile -> jobFile.id == it.id }
                it.pageMetadata
                    ?.run {
                        jobFile?.pageMetadata = PageMetadata(
                            colorPages = colorPages,
                            grayscalePages = grayscalePages
                        )
                    }
            }
        // Removed files are soft-deleted by the given user but stay in the set. An id that matches
        // no file is ignored.
        if (request.jobFilesRemoved.isNotEmpty()) {
            jobFiles
                .filter { it.id in request.jobFilesRemoved }
                .forEach { it.softDelete(modifiedBy) }
        }
        // These values are assigned as given. Unlike in the submit constructor, nothing here is
        // trimmed, so a blank title only fails later in validate.
        request.physicalCopySupplied?.let { physicalCopySupplied = it }
        request.title?.let { title = it }
        costEstimate?.let { costEstimate = it }
        request.chargeAccount?.let { payment.account = Account(it) }
        request.additionalInstructions?.let { additionalInstructions = it }
        request.deliveryOptionName?.let { deliveryOptionName = it }
        request.deliveryOptionDescription?.let { deliveryOptionDescription = it }
        // New details are applied only when a label is also sent. Details sent without a label are
        // ignored, and an old label with new details is not applied either.
        request.deliveryOptionDetailsLabel
            ?.let { label ->
                deliveryOptionDetailsLabel = label
                request.deliveryOptionDetails
                    ?.let { deliveryOptionDetails = it }
            }
        request.due?.let { due = it }
        // Each option present in the request replaces the whole attribute object rather than
        // editing the existing one.
        request.copies?.let { this.copies = Copies(it) }
        request.color?.let { this.color = Color(it) }
        request.printOnBothSides?.let { this.printOnBothSides = PrintOnBothSides(it) }
        request.paperStock?.let { this.paperStock = PaperStock(it) }
        request.collating?.let { this.collating = SimpleOption(it) }
        request.frontCover?.let { this.frontCover = FrontCover(it) }
        request.backCover?.let { this.backCover = SimpleOption(it) }
        request.binding?.let { this.binding = Binding(it) }
        request.cutting?.let { this.cutting = SimpleOption(it) }
        request.holePunching?.let { this.holePunching = SimpleOption(it) }
        request.folding?.let { this.folding = SimpleOption(it) }
        request.packaging?.let { this.packaging = Packaging(it) }
        request.laminating?.let { this.laminating = SimpleOption(it) }
        request.proofRequired?.let { this.proofRequired = SimpleOption(it) }
        request.material?.let { this.material = Material(it) }
        request.custom?.let { this.custom = Custom(it) }
        request.customOperatorOnly?.let { this.customOperatorOnly = CustomOperatorOnly(it) }

        // All assignments above run before this check. If it throws, this instance already holds
        // the new values, so a caller that catches the exception should not keep using it.
        validate()
    }

    /**
     * This is called at the end of every constructor and of modify. It enforces non-blank title,
     * delivery name and description, and requires details whenever a non-blank label is set.
     */
    @Throws(InvalidOrderException::class)
    private fun validate() {
        if (title.isBlank()) {
            throw InvalidOrderException("title must not be blank")
        }
        if (deliveryOptionName.isBlank()) {
            throw InvalidOrderException("delivery option name must not be blank")
        }
        if (deliveryOptionDescription.isBlank()) {
            throw InvalidOrderException("delivery option description must not be blank")
        }
        // A null or blank label needs nothing, but label "Room" with details null or "" throws.
        if (deliveryOptionDetailsLabel.isNotNullNorBlank()) {
            if (deliveryOptionDetails.isNullOrBlank()) {
                throw InvalidOrderException("delivery option details must not be null or blank when label is provided")
            }
        }
    }

    /**
     * This builds the text through Guava's MoreObjects helper. The product appears only by its id.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("user", user)
            .add("status", status)
            .add("submitted", submitted)
            .add("statusUpdated", statusUpdated)
            .add("lastActivity", lastActivity)
            .add("title", title)
            .add("costEstimate", costEstimate)
            .add("payment", payment)
            .add("additionalInstructions", additionalInstructions)
            .add("deliveryOptionName", deliveryOptionName)
            .add("deliveryOptionDescription", deliveryOptionDescription)
            .add("deliveryOptionDetailsLabel", deliveryOptionDetailsLabel)
            .add("deliveryOptionDetails", deliveryOptionDetails)
            .add("product", product.id)
            .add("due", due)
            .add("copies", copies)
            .add("color", color)
            .add("printOnBothSides", printOnBothSides)
            .add("paperStock", paperStock)
            .add("collating", collating)
            .add("frontCover", frontCover)
            .add("backCover", backCover)
            .add("binding", binding)
            .add("cutting", cutting)
            .add("holePunching", holePunching)
            .add("folding", folding)
            .add("packaging", packaging)
            .add("laminating", laminating)
            .add("proofRequired", proofRequired)
            .add("material", material)
            .add("custom", custom)
            .add("customOperatorOnly", customOperatorOnly)
            .toString()
    }
}
