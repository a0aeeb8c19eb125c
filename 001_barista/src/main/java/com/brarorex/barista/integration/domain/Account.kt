/*
 * A print-management server account; the JSON field "type" (an AccountType name) picks the subclass.
 */
package com.brarorex.barista.integration.domain

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes(
  JsonSubTypes.Type(value = PersonalAccount::class, name = "PERSONAL"),
  JsonSubTypes.Type(value = SharedAccount::class, name = "SHARED")
)
abstract class Account {
  abstract val id: Long
  abstract val name: String?
  abstract val type: AccountType
}
