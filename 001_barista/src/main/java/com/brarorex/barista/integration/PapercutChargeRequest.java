/*
 * Request body for an account charge, built by callers or by Jackson from JSON. The transaction
 * type is never taken from input: the constructor always sets it from the TRANSACTION_TYPE
 * constant. It is still exposed through getType, so it appears when the object is serialized.
 * equals, hashCode and toString cover all six fields, type included. The dev stub reads only the
 * amount, choosing a canned outcome from it.
 */
package com.brarorex.barista.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

public class PapercutChargeRequest {

    /**
     * Every instance carries this value as its type, so changing it changes what every serialized
     * request sends.
     */
    private static final String TRANSACTION_TYPE = "JARRAH_PRINT_ORDER";
    private final long userId;
    private final BigDecimal amount;
    private final String comment;
    private final long transactedById;
    private final String type;
    /**
     * Boxed so it can be null when no account is given. The user and transactor ids are primitives
     * instead, and Jackson by default leaves them at 0 when the JSON omits them.
     */
    private final Long accountId;

    @JsonCreator
    public PapercutChargeRequest(@JsonProperty("userId") long userId,
                                 @JsonProperty("amount") BigDecimal amount,
                                 @JsonProperty("comment") String comment,
                                 @JsonProperty("transactedById") long transactedById,
                                 @JsonProperty("accountId") Long accountId) {

        this.userId = userId;
        this.amount = amount;
        this.comment = comment;
        this.transactedById = transactedById;
        // There is no constructor parameter for type, so whatever the caller or the JSON supplies,
        // the field always holds the constant.
        this.type = TRANSACTION_TYPE;
        this.accountId = accountId;
    }

    public long getUserId() {
        return userId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getComment() {
        return comment;
    }

    public long getTransactedById() {
        return transactedById;
    }

    public String getType() {
        return type;
    }

    public Long getAccountId() {
        return accountId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PapercutChargeRequest that = (PapercutChargeRequest) o;
        // amount is compared with BigDecimal.equals, which includes scale, so a request for 2 and
        // one for 2.00 are not equal and hash differently.
        return userId == that.userId &&
                transactedById == that.transactedById &&
                Objects.equals(amount, that.amount) &&
                Objects.equals(comment, that.comment) &&
                Objects.equals(type, that.type) &&
                Objects.equals(accountId, that.accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, amount, comment, transactedById, type, accountId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userId", userId)
                .add("amount", amount)
                .add("comment", comment)
                .add("transactedById", transactedById)
                .add("type", type)
                .add("accountId", accountId)
                .toString();
    }
}
