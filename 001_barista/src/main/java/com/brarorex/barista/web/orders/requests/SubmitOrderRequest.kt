/*
 * Holds, as one immutable value, everything submitted for a single order: who places it, the
 * account charged, delivery choices, the job files, the product and each optional finishing choice
 * as its own DTO.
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
 * Being a data class, two requests with equal fields are equal, and copy can change one field
 * while keeping the rest. Only jobFiles has a default, so a constructor call that leaves it out
 * gets an empty list rather than null. Every nullable option must still be passed, with null
 * standing for no value.
 */
data class SubmitOrderRequest(
    val userId: Long?,
    val title: String,
    val chargeAccount: AccountDTO,
    val additionalInstructions: String?,
    val deliveryOptionName: String,
    val deliveryOptionDescription: String,
    val deliveryOptionDetailsLabel: String?,
    val deliveryOptionDetails: String?,
    val jobFiles: List<JobFileDTO> = listOf(),
    val physicalCopySupplied: Boolean,
    val productId: Long,
    val due: Instant?,
    val copies: CopiesDTO?,
    val color: ColorDTO?,
    val printOnBothSides: PrintOnBothSidesDTO?,
    val paperStock: PaperStockDTO?,
    val collating: SimpleOptionDTO?,
    val frontCover: FrontCoverDTO?,
    val backCover: SimpleOptionDTO?,
    val binding: BindingDTO?,
    val cutting: SimpleOptionDTO?,
    val holePunching: SimpleOptionDTO?,
    val folding: SimpleOptionDTO?,
    val packaging: PackagingDTO?,
    val laminating: SimpleOptionDTO?,
    val proofRequired: SimpleOptionDTO?,
    val material: MaterialDTO?,
    val custom: CustomDTO?,
    val customOperatorOnly: CustomDTO?
)
