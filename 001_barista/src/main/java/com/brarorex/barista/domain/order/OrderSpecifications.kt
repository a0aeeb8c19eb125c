/*
 * Builds JPA Criteria specifications that filter Order entities for one room. The room condition
 * is always present. The status, product, keyword and date-range filters are each produced by a
 * helper that returns null when its input is absent, and the private optionalAnd and optionalOr
 * extensions at the bottom drop those nulls. The keyword search ORs together lowercase LIKE tests
 * on the order's own text columns, the names of its associated options and user, and its custom
 * field values. It also adds an exact id match when the keyword parses as a number.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.order.attributes.Custom
import com.brarorex.barista.domain.order.attributes.CustomOperatorOnly
import com.brarorex.barista.domain.orderstatus.OrderStatus
import jakarta.persistence.criteria.JoinType
import java.time.Instant
import org.springframework.data.jpa.domain.Specification

/**
 * Stateless holder of specification factories; only matches is public, and each call assembles a
 * new specification tree.
 */
object OrderSpecifications {
    /**
     * Creates a specification that matches orders based on a variety of parameters
     */
    fun matches(
        roomId: Long,
        keyword: String?,
        status: OrderStatus?,
        productId: Long?,
        dateRange: OrderDateRangeFilter?,
    ): Specification<Order> = Specification.where(roomEquals(roomId))
        .optionalAnd { contains(keyword) }
        .optionalAnd { statusIs(status) }
        .optionalAnd { productIs(productId) }
        .optionalAnd {
            // Lower bound: the filter's field chooses between the order's submitted time and its
            // payment's charged time. Any other field value, or a null start, yields null, so no
            // lower bound is applied.
            dateRange?.let {
                when (it.field) {
                    OrderDateRangeFilter.Field.SUBMITTED -> submittedFrom(it.start)
                    OrderDateRangeFilter.Field.CHARGED -> chargedFrom(it.start)
                    else -> null
                }
            }
        }
        .optionalAnd {
            // The upper bound is resolved apart from the lower one, so a range with only a start
            // or only an end still limits that one side; both bounds are inclusive.
            dateRange?.let {
                when (it.field) {
                    OrderDateRangeFilter.Field.SUBMITTED -> submittedTo(it.end)
                    OrderDateRangeFilter.Field.CHARGED -> chargedTo(it.end)
                    else -> null
                }
            }
        }

    /**
     * Unconditional, so every result belongs to the given room whatever the other filters are.
     */
    private fun roomEquals(roomId: Long): Specification<Order> =
        Specification { root, _, cb ->
            cb.equal(root.get<Any>("room").get<Long>("id"), roomId)
        }

    private fun contains(keyword: String?): Specification<Order>? =
        when {
            // A null, empty or whitespace-only keyword adds no text condition at all.
            keyword.isNullOrBlank() -> null // No-op
            else -> {
                // The pattern is built once, lowercased and with backslash, percent and underscore
                // escaped, and every LIKE below shares it.
                val pattern = containsPattern(keyword)
                // Starting from the user test and OR-ing each field means an order matches if the
                // keyword appears in any one of them.
                Specification
                    .where(userIsLike(pattern))
                    .or(propertyIsLike("title", pattern))
                    .or(propertyIsLike("deliveryOptionName", pattern))
                    .or(propertyIsLike("deliveryOptionDetails", pattern))
                    .or(propertyIsLike("additionalInstructions", pattern))
                    .or(materialIsLike(pattern))
                    .or(paperStockIsLike(pattern))
                    .or(bindingIsLike(pattern))
                    .or(frontCoverIsLike(pattern))
                    .or(backCoverIsLike(pattern))
                    .or(laminatingIsLike(pattern))
                    .or(cuttingIsLike(pattern))
                    .or(collatingIsLike(pattern))
                    .or(foldingIsLike(pattern))
                    .or(packagingIsLike(pattern))
                    .or(customIsLike(pattern))
                    .or(customOperatorOnlyIsLike(pattern))
                    .optionalOr { idMatches(keyword) }
            }
        }

    private fun idMatches(keyword: String?): Specification<Order>? {
        // Order IDs are like "#00001234" or "#12345", so we'll strip the leading '#' and any leading '0's;
        // if it parses to a long then we'll assume the user was looking for an ID.
        val trimmedId = keyword?.replaceFirst(Regex("^#?0*"), "")?.toLongOrNull()

        // For example "#000120" becomes "120" and matches id 120, while "abc" or "12a" fail
        // toLongOrNull, giving null so no id clause is added; "#0" strips to an empty string and
        // also gives null.
        return trimmedId?.let {
            Specification { root, _, cb ->
                cb.equal(root.get<Long>("id"), it)
            }
        }
    }

    private fun propertyIsLike(name: String, pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val path = root.get<String>(name)
            // The column is lowercased to match the already lowercased pattern, and '\\' is
            // declared as the escape character because containsPattern escapes with backslashes.
            cb.like(cb.lower(path), pattern, '\\')
        }

    private fun userIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val user = root.get<Any>("user")
            // The keyword may appear in the user's name, full name or email.
            cb.or(
                cb.like(cb.lower(user.get<String>("name")), pattern, '\\'),
                cb.like(cb.lower(user.get<String>("fullName")), pattern, '\\'),
                cb.like(cb.lower(user.get<String>("email")), pattern, '\\'),
            )
        }

    /**
     * Receives the escaped pattern, like the other helpers, despite the parameter name.
     */
    private fun materialIsLike(keyword: String): Specification<Order> =
        Specification { root, _, cb ->
            val material = root.get<Any>("material")
            cb.or(
                cb.like(cb.lower(material.get<String>("name")), keyword, '\\'),
                cb.like(cb.lower(material.get<String>("colorName")), keyword, '\\'),
            )
        }

    private fun paperStockIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val paperStock = root.get<Any>("paperStock")
            // Any of the paper stock's size, color or type can match.
            cb.or(
                cb.like(cb.lower(paperStock.get<String>("size")), pattern, '\\'),
                cb.like(cb.lower(paperStock.get<String>("color")), pattern, '\\'),
                cb.like(cb.lower(paperStock.get<String>("type")), pattern, '\\'),
            )
        }

    private fun bindingIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val binding = root.join<Order, Any>("binding", JoinType.LEFT)
            cb.like(cb.lower(binding.get<String>("name")), pattern, '\\')
        }

    private fun frontCoverIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val frontCover = root.get<Any>("frontCover")
            // Matches the front cover's name or its print-on-cover text.
            cb.or(
                cb.like(cb.lower(frontCover.get<String>("name")), pattern, '\\'),
                cb.like(cb.lower(frontCover.get<String>("printOnCover")), pattern, '\\'),
            )
        }

    private fun backCoverIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val backCover = root.get<Any>("backCover")
            cb.like(cb.lower(backCover.get<String>("name")), pattern, '\\')
        }

    private fun laminatingIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val laminating = root.get<Any>("laminating")
            cb.like(cb.lower(laminating.get<String>("name")), pattern, '\\')
        }

    private fun cuttingIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val cutting = root.get<Any>("cutting")
            cb.like(cb.lower(cutting.get<String>("name")), pattern, '\\')
        }

    private fun collatingIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val collating = root.get<Any>("collating")
            cb.like(cb.lower(collating.get<String>("name")), pattern, '\\')
        }

    private fun foldingIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val folding = root.get<Any>("folding")
            cb.like(cb.lower(folding.get<String>("name")), pattern, '\\')
        }

    private fun packagingIsLike(pattern: String): Specification<Order> =
        Specification { root, _, cb ->
            val packaging = root.get<Any>("packaging")
            cb.like(cb.lower(packaging.get<String>("name")), pattern, '\\')
        }

    private fun customIsLike(pattern: String): Specification<Order> =
        Specification { root, query, cb ->
            val subquery = query.subquery(Custom::class.java)
            val subroot = subquery.from(Custom::class.java)
            val customFieldValue = subroot.joinList<Custom, Any>("fields").get<String>("value")
            // Correlates the subquery row to this order's custom record by id and requires at
            // least one of its fields' values to contain the keyword.
            subquery.select(subroot)
                .where(
                    cb.equal(root.get<Custom>("custom").get<Long>("id"), subroot.get<Long>("id")),
                    cb.like(cb.lower(customFieldValue), pattern, '\\')
                )

            // True when such a custom record with a matching field exists.
            cb.exists(subquery)
        }

    private fun customOperatorOnlyIsLike(pattern: String): Specification<Order> =
        Specification { root, query, cb ->
            val subquery = query.subquery(CustomOperatorOnly::class.java)
            val subroot = subquery.from(CustomOperatorOnly::class.java)
            val customFieldValue = subroot.joinList<CustomOperatorOnly, Any>("fields").get<String>("value")
            subquery.select(subroot)
                .where(
                    cb.equal(root.get<CustomOperatorOnly>("customOperatorOnly").get<Long>("id"), subroot.get<Long>("id")),
                    cb.like(cb.lower(customFieldValue), pattern, '\\')
                )

            cb.exists(subquery)
        }

    private fun statusIs(status: OrderStatus?): Specification<Order>? =
        if (status != null) {
            // Exact equality on the status; null status means no status filter.
            Specification { root, _, cb -> cb.equal(root.get<OrderStatus>("status"), status) }
        } else {
            null
        }

    private fun productIs(productId: Long?): Specification<Order>? =
        if (productId != null) {
            // Compares the associated product's id, so orders of other products are excluded; null
            // means any product.
            Specification { root, _, cb -> cb.equal(root.get<Any>("product").get<Long>("id"), productId) }
        } else {
            null
        }

    private fun submittedFrom(time: Instant?): Specification<Order>? =
        time?.let {
            // Inclusive lower bound on submission time, for example a start at midnight keeps an
            // order submitted exactly at midnight.
            Specification { root, _, cb -> cb.greaterThanOrEqualTo(root.get("submitted"), it) }
        }

    private fun submittedTo(time: Instant?): Specification<Order>? =
        time?.let {
            // Inclusive upper bound on submission time.
            Specification { root, _, cb -> cb.lessThanOrEqualTo(root.get("submitted"), it) }
        }

    private fun chargedFrom(time: Instant?): Specification<Order>? =
        time?.let {
            Specification { root, _, cb ->
                val chargedTimeProperty = root.get<Any>("payment").get<Instant>("chargedTime")
                cb.greaterThanOrEqualTo(chargedTimeProperty, time)
            }
        }

    private fun chargedTo(time: Instant?): Specification<Order>? =
        time?.let {
            Specification { root, _, cb ->
                val chargedTimeProperty = root.get<Any>("payment").get<Instant>("chargedTime")
                // Inclusive upper bound on the payment's charged time, paired with chargedFrom for
                // CHARGED ranges.
                cb.lessThanOrEqualTo(chargedTimeProperty, time)
            }
        }

    /**
     * Creates a case-insensitive pattern for searching 'contains'.
     */
    private fun containsPattern(value: String): String =
        "%${value.lowercase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%"
}

/**
 * Similar to [and] but ignores [other] if it is `null`
 */
private inline fun Specification<Order>.optionalAnd(other: () -> Specification<Order>?): Specification<Order> =
    other()?.let { this.and(it) } ?: this // No-op if `other` is `null`

/**
 * Similar to [or] but ignores [other] if it is `null`
 */
private inline fun Specification<Order>.optionalOr(other: () -> Specification<Order>?): Specification<Order> =
    other()?.let { this.or(it) } ?: this // No-op if `other` is `null`
