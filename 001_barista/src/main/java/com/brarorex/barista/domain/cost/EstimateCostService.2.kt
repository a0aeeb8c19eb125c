/*
 * Reads a named property from a script's result object and casts it to the requested type. Null
 * values, non-finite numbers and type mismatches are raised as ScriptEvaluationError; the second
 * overload returns a default instead when the property is null.
 */
package com.brarorex.barista.domain.cost

import org.mozilla.javascript.NativeObject

inline fun <reified T> NativeObject.extract(name: String): T {
    val value = get(name)

    // `null !is T` holds only when T is non-nullable, so null is rejected only then; for a
    // nullable T a null value passes on to the cast.
    if (null !is T && value == null) {
        throw EstimateCostService.ScriptEvaluationError("`$name` must not be NULL")
    }

    // NaN and infinite results from the script are rejected
    if (value is Number && !value.toDouble().isFinite()) {
        throw EstimateCostService.ScriptEvaluationError("`$name` is not a number")
    }

    try {
        return value as T
    } catch (e: ClassCastException) {
        throw EstimateCostService.ScriptEvaluationError("`$name` must be ${T::class.simpleName}")
    }
}

inline fun <reified T> NativeObject.extract(name: String, default: T): T {
    val value = get(name) ?: return default

    try {
        return value as T
    } catch (e: ClassCastException) {
        throw EstimateCostService.ScriptEvaluationError("`$name` must be ${T::class.simpleName}")
    }
}
