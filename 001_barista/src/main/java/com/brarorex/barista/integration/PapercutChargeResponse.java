/*
 * Result of an account charge, which Jackson builds from the "completed", "transactionId" and
 * "error" properties. The dev stub produces two shapes. A success has completed true, an id and no
 * error. A refusal has completed false, no id and an error. Equality and hashing use Guava's
 * Objects helpers over all three fields. The fields are not final but have no setters, so they
 * stay as constructed.
 */
package com.brarorex.barista.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.brarorex.barista.integration.domain.PapercutError;

public class PapercutChargeResponse {

    private boolean completed;
    private Long transactionId;
    private PapercutError error;

    @JsonCreator
    public PapercutChargeResponse(@JsonProperty("completed") boolean completed,
                                  @JsonProperty("transactionId") Long transactionId,
                                  @JsonProperty("error") PapercutError error) {
        this.completed = completed;
        this.transactionId = transactionId;
        this.error = error;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public PapercutError getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PapercutChargeResponse response = (PapercutChargeResponse) o;
        // Guava's Objects.equal treats two nulls as equal, which matters here because each
        // response shape leaves one of these two fields null.
        return completed == response.completed &&
                Objects.equal(transactionId, response.transactionId) &&
                Objects.equal(error, response.error);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(completed, transactionId, error);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("completed", completed)
                .add("transactionId", transactionId)
                .add("error", error)
                .toString();
    }
}
