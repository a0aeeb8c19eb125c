/*
 * Allows deletion only when the uploader's id is non-null and equals the principal's id.
 */
package com.brarorex.barista.domain.jobfile

import com.brarorex.barista.security.BaristaPrincipal

fun BaristaPrincipal.isAuthorizedToDelete(jobFile: JobFile) = jobFile.uploadedBy.id != null && jobFile.uploadedBy.id == id
