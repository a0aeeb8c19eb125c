/*
 * Immutable, validated date-range filter on orders, applied to either their submitted or their
 * charged time. create returns null when nothing is given, meaning no date filter at all.
 * Otherwise the constructor requires at least one bound and a recognised field. The
 * package-private getters expose the result to the order query code.
 */
package com.brarorex.barista.domain.order;

import com.google.common.base.MoreObjects;

import java.time.Instant;

public final class OrderDateRangeFilter {

    enum Field {
        SUBMITTED, CHARGED
    }

    private final Instant start;
    private final Instant end;
    private final Field field;

    /**
     * Only all-null input yields null. Partial input, such as a field with no bounds, goes to the
     * constructor and fails there.
     */
    public static OrderDateRangeFilter create(Instant start, Instant end, String field) throws InvalidDateRangeException {
        if (start == null && end == null && field == null) {
            return null;
        }

        return new OrderDateRangeFilter(start, end, field);
    }

    private OrderDateRangeFilter(Instant start, Instant end, String field) throws InvalidDateRangeException {

        // Either bound alone is accepted; only both missing is rejected.
        if (start == null && end == null) {
            throw new InvalidDateRangeException("start or end is required");
        }

        this.start = start;
        this.end = end;

        // A null field and an unknown name both end as InvalidDateRangeException. Matching ignores
        // case, so "charged" and "Charged" both select CHARGED.
        try {
            if (field == null) {
                throw new InvalidDateRangeException("field is required");
            }

            this.field = Field.valueOf(field.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new InvalidDateRangeException("field is invalid");
        }
    }

    Instant getStart() {
        return start;
    }

    Instant getEnd() {
        return end;
    }

    Field getField() {
        return field;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("start", start)
                .add("end", end)
                .add("field", field)
                .toString();
    }
}
