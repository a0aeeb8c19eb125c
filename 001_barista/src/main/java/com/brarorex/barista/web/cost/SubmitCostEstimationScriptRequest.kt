/*
 * Carries the fields for a new script, where name and content are required and must not be blank.
 */
package com.brarorex.barista.web.cost

data class SubmitCostEstimationScriptRequest(
    val name: String,
    val description: String? = null,
    val content: String) {

    /**
     * Checks run name, then content, then description and stop at the first failure. The
     * description may be null but not blank.
     */
    fun validate() {
        if(name.isBlank()) {
            throw InvalidRequest("name is required")
        }
        if (content.isBlank()) {
            throw InvalidRequest("content is required")
        }
        description?.also {
            if (it.isBlank()) {
                throw InvalidRequest("description cannot be blank")
            }
        }
    }

    class InvalidRequest(message: String?) : RuntimeException(message)
}
