/*
 * Body of a refused print-management server request: the list of its errors.
 */
package com.brarorex.barista.integration.domain

data class PapercutErrors(val errors: List<PapercutError>)
