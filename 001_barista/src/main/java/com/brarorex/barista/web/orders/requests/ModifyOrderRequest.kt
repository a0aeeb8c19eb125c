/*
 * Carries the data for a request to change an order. It holds lists of job files to add, modify
 * and remove, order details such as title, charge account, delivery option and due time, and job
 * card options typed by the imported DTO classes. Every property has a default, so a caller names
 * only the ones it sets.
 */
package com.brarorex.barista.web.orders.requests

import com.brarorex.barista.web.orders.requests.dto.AccountDTO
import com.brarorex.barista.web.orders.requests.dto.BindingDTO
import com.brarorex.barista.web.orders.requests.dto.ColorDTO
import com.brarorex.barista.web.orders.requests.dto.CopiesDTO
import com.brarorex.barista.web.orders.requests.dto.CustomDTO
import com.brarorex.barista.web.orders.requests.dto.FrontCoverDTO
import com.brarorex.barista.web.orders.requests.dto.JobFileDTO
import com.brarorex.barista.web.orders.requests.dto.MaterialDTO
import com.brarorex.barista.web.orders.requests.dto.PackagingDTO
import com.brarorex.barista.web.orders.requests.dto.PaperStockDTO
import com.brarorex.barista.web.orders.requests.dto.PrintOnBothSidesDTO
import com.brarorex.barista.web.orders.requests.dto.SimpleOptionDTO

import java.time.Instant

/**
 * As a data class it gets equality, hashCode, toString and copy from these properties. The lists
 * default to empty and all other properties to null, so a no-argument instance holds nothing.
 * Removed job files are plain Long values, unlike the JobFileDTO added and modified lists, and due
 * is an Instant with no time zone.
 */
data class ModifyOrderRequest(
    val jobFilesAdded: List<JobFileDTO> = emptyList(),
    val jobFilesModified: List<JobFileDTO> = emptyList(),
    val jobFilesRemoved: List<Long> = emptyList(),
    val physicalCopySupplied: Boolean? = null,
    val title: String? = null,
    val chargeAccount: AccountDTO? = null,
    val additionalInstructions: String? = null,
    val deliveryOptionName: String? = null,
    val deliveryOptionDescription: String? = null,
    val deliveryOptionDetailsLabel: String? = null,
    val deliveryOptionDetails: String? = null,
    val due: Instant? = null,

    // Job Card
    val copies: CopiesDTO? = null,
    val color: ColorDTO? = null,
    val printOnBothSides: PrintOnBothSidesDTO? = null,
    val paperStock: PaperStockDTO? = null,
    val collating: SimpleOptionDTO? = null,
    val frontCover: FrontCoverDTO? = null,
    val backCover: SimpleOptionDTO? = null,
    val binding: BindingDTO? = null,
    val cutting: SimpleOptionDTO? = null,
    val holePunching: SimpleOptionDTO? = null,
    val folding: SimpleOptionDTO? = null,
    val packaging: PackagingDTO? = null,
    val laminating: SimpleOptionDTO? = null,
    val proofRequired: SimpleOptionDTO? = null,
    val material: MaterialDTO? = null,
    val custom: CustomDTO? = null,
    val customOperatorOnly: CustomDTO? = null
)
