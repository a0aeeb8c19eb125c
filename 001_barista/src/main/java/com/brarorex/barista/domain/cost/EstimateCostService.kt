/*
 * Prices an estimate request by running the product's stored JavaScript cost script with Rhino.
 * The request, product and delivery option are serialized to JSON. The stored script is prefixed
 * with a wrapper that parses that JSON and calls the script's estimateCost. The returned object is
 * read back into a CostEstimate through the extract helpers, which check every property. Any
 * failure during evaluation is raised as ScriptEvaluationError, and each call enters and exits its
 * own Rhino Context.
 */
package com.brarorex.barista.domain.cost

import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.common.hash.Hashing
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.deliveryoption.DeliveryOptionRepository
import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.product.ProductRepository
import com.brarorex.barista.web.cost.EstimateCostRequest
import kotlin.text.Charsets.UTF_8
import mu.KotlinLogging
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptableObject
import org.springframework.stereotype.Service

@Service
class EstimateCostService(
    private val applicationSettings: ApplicationSettings,
    private val productRepository: ProductRepository,
    private val deliveryOptionRepository: DeliveryOptionRepository
) {

    private val log = KotlinLogging.logger { }

    /**
     * Dates are written as ISO strings instead of numeric timestamps, so the script gets readable
     * values from JSON.parse.
     */
    private val jsonWriter = jacksonObjectMapper()
        .registerModule(JavaTimeModule())
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .writerFor(CostEstimationInput::class.java)

    /**
     * This text goes before every script. It sets decimalPlaces from the settings and defines the
     * entry point called from Kotlin, so the stored script must define estimateCost(input).
     */
    private val prependingScript =
        """
            var decimalPlaces = ${applicationSettings.decimalPlaces};

            function estimateCostWrapper(inputJson) {
                var input = JSON.parse(inputJson);
                return estimateCost(input);
            }
            """.trimIndent()

    operator fun invoke(request: EstimateCostRequest): CostEstimate {
        val product = productRepository
            .findById(request.productId)
            .orElseThrow(::ProductDoesNotExist)

        val content = product.costEstimationScript?.content
            ?: throw CostEstimationNotConfigured()

        val script = prependingScript + "\n" + content

        // These lookups run before the try block, so their exceptions reach the caller unwrapped.
        val deliveryOption = deliveryOptionRepository.find(request.roomId, request.deliveryOptionName)
            ?: throw DeliveryOptionDoesNotExist()

        val input = jsonWriter.writeValueAsString(
            CostEstimationInput(
                request = request,
                product = product,
                deliveryOption = deliveryOption
            )
        )

        // Context.enter binds a context to the current thread, and the finally block exits it even
        // when evaluation fails.
        val cx = Context.enter()

        // Run the script in interpreted mode
        cx.optimizationLevel = -1

        try {
            // Safe standard objects give the script the core JavaScript built-ins but no access to
            // Java packages.
            val scope: ScriptableObject = cx.initSafeStandardObjects()
            cx.evaluateString(scope, script, "script", 1, null)
            // If the script leaves estimateCostWrapper undefined or not a function, this cast
            // fails and the catch block wraps the error.
            val f = scope["estimateCostWrapper", scope] as Function
            val result = f.call(cx, scope, scope, arrayOf(input)) as NativeObject

            // The total and every item cost must be finite numbers, while the description may be
            // missing.
            val total = result.extract<Number>("total").amount()
            val description = result.extract<CharSequence?>("description")
            val items = result.extract<NativeArray>("items").map { item ->
                item as NativeObject
                CostEstimateItem(
                    name = item.extract<CharSequence>("name").toString(),
                    description = item.extract<CharSequence?>("description")?.toString(),
                    cost = item.extract<Number>("cost").amount(),
                    style = item.extract("style", "OPTION_1").let { style(it) }
                )
            }

            return CostEstimate(
                total = total,
                description = description?.toString(),
                items = items
            ).also {
                log.trace {
                    // The CRC32 of the full script text is computed only when trace logging is
                    // enabled, and it shows which script produced a result.
                    val checksum = Hashing.crc32().hashString(script, UTF_8)
                    "Cost estimation script [$checksum] calculated $it from $input"
                }
                log.debug { "Cost estimation script calculated $it with pages ${request.pages}" }
            }
        } catch (e: Exception) {
            // Every failure, including ScriptEvaluationError from extract, is logged and rethrown
            // as ScriptEvaluationError with only its message kept.
            log.warn(e.message, e)
            throw ScriptEvaluationError(e.message)
        } finally {
            Context.exit()
        }
    }

    operator fun invoke(order: Order) = invoke(EstimateCostRequest(order))

    private fun style(style: CharSequence?) = when {
        style == null -> CostEstimateItem.Style.OPTION_1
        else -> try {
            CostEstimateItem.Style.valueOf(style.toString())
        } catch (e: IllegalArgumentException) {
            throw ScriptEvaluationError("Unknown cost item style: `$style`")
        }
    }

    class CostEstimationNotConfigured : RuntimeException()

    class ProductDoesNotExist : RuntimeException()

    class DeliveryOptionDoesNotExist : RuntimeException()

    class ScriptEvaluationError(message: String?) : RuntimeException(message ?: "unknown")
}

// Reads a script result property, rejecting missing required values, non-finite numbers and wrong types
private inline fun <reified T> NativeObject.extract(name: String): T {
    val value = get(name)
    // The check null !is T is true only when T is non-nullable, so a missing value fails only for
    // required reads such as extract<Number>.
    if (value == null && null !is T) {
        throw EstimateCostService.ScriptEvaluationError("`$name` must not be NULL")
    }
    // NaN and infinities are rejected; for example, a script that divides by zero returns Infinity
    // and fails here.
    if (value is Number && !value.toDouble().isFinite()) {
        throw EstimateCostService.ScriptEvaluationError("`$name` is not a number")
    }
    return try {
        // Because T is reified, this cast is checked at run time, so a value of the wrong type
        // fails here instead of later.
        value as T
    } catch (e: ClassCastException) {
        throw EstimateCostService.ScriptEvaluationError("`$name` must be ${T::class.simpleName}")
    }
}

// Reads an optional script result property, falling back to the given default when it is missing
private inline fun <reified T> NativeObject.extract(name: String, default: T): T {
    // Only a missing or null value gets the default, and a present value of the wrong type still
    // fails.
    val value = get(name) ?: return default
    return try {
        value as T
    } catch (e: ClassCastException) {
        throw EstimateCostService.ScriptEvaluationError("`$name` must be ${T::class.simpleName}")
    }
}
