/*
 * Immutable details of one print-management server user, built by Jackson from JSON: id, username,
 * full name, e-mail, three job-ticketing flags and the organisation. Jackson calls the annotated
 * constructor and matches each parameter to the JSON field of the same name. The getters only hand
 * back what was stored.
 */
package com.brarorex.barista.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class UserDetailsResponse {

    private final long id;
    private final String username;
    private final String fullName;
    private final String email;
    /**
     * The three flags are stored independently and nothing links them, so a user may have any mix
     * of them, including none.
     */
    private final boolean jobTicketingAdministrator;
    private final boolean jobTicketingOperator;
    private final boolean jobTicketingCustomer;
    /**
     * Null when the JSON sends null for organizationInfo, or leaves it out under Jackson's default
     * settings.
     */
    private final OrganizationInfo organizationInfo;

    /**
     * With Jackson's default settings, a missing id reads as 0 and a missing flag as false,
     * because these parameters are primitives and cannot take null.
     */
    @JsonCreator
    public UserDetailsResponse(@JsonProperty("id") long id,
                               @JsonProperty("username") String username,
                               @JsonProperty("fullName") String fullName,
                               @JsonProperty("email") String email,
                               @JsonProperty("jobTicketingAdministrator") boolean jobTicketingAdministrator,
                               @JsonProperty("jobTicketingOperator") boolean jobTicketingOperator,
                               @JsonProperty("jobTicketingCustomer") boolean jobTicketingCustomer,
                               @JsonProperty("organizationInfo") OrganizationInfo organizationInfo) {
        this.id = id;
        this.username = username;
        this.fullName = fullName;
        this.email = email;
        this.jobTicketingAdministrator = jobTicketingAdministrator;
        this.jobTicketingOperator = jobTicketingOperator;
        this.jobTicketingCustomer = jobTicketingCustomer;
        this.organizationInfo = organizationInfo;
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isJobTicketingAdministrator() {
        return jobTicketingAdministrator;
    }

    public boolean isJobTicketingOperator() {
        return jobTicketingOperator;
    }

    public boolean isJobTicketingCustomer() {
        return jobTicketingCustomer;
    }

    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    @Override
    public String toString() {
        // Guava prints the class name and fields in this order, e.g. UserDetailsResponse{id=7,
        // username=ann, ...}, so the log shows the e-mail and the organisation too.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("username", username)
                .add("fullName", fullName)
                .add("email", email)
                .add("jobTicketingAdministrator", jobTicketingAdministrator)
                .add("jobTicketingOperator", jobTicketingOperator)
                .add("jobTicketingCustomer", jobTicketingCustomer)
                .add("organizationInfo", organizationInfo)
                .toString();
    }
}
