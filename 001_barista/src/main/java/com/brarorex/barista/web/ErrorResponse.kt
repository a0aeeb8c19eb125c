/*
 * Body of an /error response: the error attributes (timestamp, status, error, message, path) as
 * top-level JSON fields.
 */
package com.brarorex.barista.web

import com.fasterxml.jackson.annotation.JsonAnyGetter

class ErrorResponse(@get:JsonAnyGetter val attributes: Map<String, Any?>)
