/*
 * Holds a product's due-date settings, built through a Jackson factory that rejects negative lead
 * times. By default it is hidden, with zero lead time and every day of the week as a working day.
 */
package com.brarorex.barista.domain.product.attributes

import com.fasterxml.jackson.annotation.JsonCreator
import com.brarorex.barista.domain.product.parser.InvalidProductDefinitionException
import kotlin.jvm.JvmStatic

data class DueDefinition(
    val visible: Boolean = false,
    val leadTimeDays: Int = 0,
    val workingDays: List<WorkingDay> = WorkingDay.values().asList()
) {
    companion object {
        @JsonCreator
        @JvmStatic
        fun of(
            visible: Boolean = false,
            leadTimeDays: Int = 0,
            workingDays: List<WorkingDay> = WorkingDay.values().asList()
        ): DueDefinition {
            if (leadTimeDays < 0) throw InvalidProductDefinitionException("Lead time days must not be less than zero.")
            return DueDefinition(visible, leadTimeDays, workingDays)
        }

        fun nullIfNotVisible(def: DueDefinition?): DueDefinition? {
            // A null definition and one with visible false both yield null, so callers can treat a
            // hidden definition as absent.
            return if(def?.visible == true) def else null
        }
    }

    enum class WorkingDay {
        MON, TUE, WED, THU, FRI, SAT, SUN
    }
}
