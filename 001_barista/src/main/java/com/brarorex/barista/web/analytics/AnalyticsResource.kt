/*
 * JSON body for the analytics endpoint, holding only the enabled flag.
 */
package com.brarorex.barista.web.analytics

data class AnalyticsResource(val enabled: Boolean)
