/*
 * Immutable holder for an account-selection reply. Jackson builds it through the annotated
 * constructor from the "preselectedAccount" and "selectionOptions" JSON properties. Equality,
 * hashing and the readable string all cover both fields, so two replies with equal account and
 * options compare equal. Either field may be null: the dev stub's student case sends only a
 * preselected account, and its other cases send only options.
 */
package com.brarorex.barista.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.brarorex.barista.integration.domain.Account;
import com.brarorex.barista.integration.domain.AccountSelectionOptions;

import java.util.Objects;

public class AccountSelectionOptionsResponse {

    private final Account preselectedAccount;
    private final AccountSelectionOptions selectionOptions;

    /**
     * Jackson binds each JSON property to the matching parameter, and a property absent from the
     * JSON arrives here as null.
     */
    @JsonCreator
    public AccountSelectionOptionsResponse(@JsonProperty("preselectedAccount") Account preselectedAccount,
                                           @JsonProperty("selectionOptions") AccountSelectionOptions selectionOptions) {

        this.preselectedAccount = preselectedAccount;
        this.selectionOptions = selectionOptions;
    }

    public Account getPreselectedAccount() {
        return preselectedAccount;
    }

    public AccountSelectionOptions getSelectionOptions() {
        return selectionOptions;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("preselectedAccount", preselectedAccount)
                .add("selectionOptions", selectionOptions)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof means a subclass instance is never
        // equal to this one, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        AccountSelectionOptionsResponse response = (AccountSelectionOptionsResponse) o;
        return Objects.equals(preselectedAccount, response.preselectedAccount) &&
                Objects.equals(selectionOptions, response.selectionOptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(preselectedAccount, selectionOptions);
    }
}
