/*
 * Carries optional fields for a script update and checks that any field supplied is not blank.
 */
package com.brarorex.barista.web.cost

data class ModifyCostEstimationScriptRequest(
        val name: String? = null,
        val description: String? = null,
        val content: String? = null
) {
    /**
     * A null field passes. A supplied value that is empty or only whitespace, such as " ", throws.
     * Fields are checked name, description, content, stopping at the first failure.
     */
    fun validate() {
        name?.also {
            if (it.isBlank()) {
                throw InvalidRequest("name should not be blank")
            }
        }
        description?.also {
            if (it.isBlank()) {
                throw InvalidRequest("description cannot be blank")
            }
        }
        content?.also {
            if (it.isBlank()) {
                throw InvalidRequest("content cannot be blank")
            }
        }
    }

    class InvalidRequest(message: String?) : RuntimeException(message)
}
