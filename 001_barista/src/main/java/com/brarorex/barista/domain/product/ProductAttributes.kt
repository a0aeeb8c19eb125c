/*
 * Holds a product's optional attribute definitions and builds them from JSON through a Jackson
 * creator. The factory maps the JSON names printColor and singleOrDoubleSided onto color and
 * printOnBothSides. It passes due, copies, color and printOnBothSides through their
 * nullIfNotVisible helpers, so those four can end up null even when present in the input. Every
 * other attribute is stored exactly as given.
 */
package com.brarorex.barista.domain.product

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.brarorex.barista.domain.product.attributes.BackCoverDefinition
import com.brarorex.barista.domain.product.attributes.BindingDefinition
import com.brarorex.barista.domain.product.attributes.ColorDefinition
import com.brarorex.barista.domain.product.attributes.CopiesDefinition
import com.brarorex.barista.domain.product.attributes.CustomDefinition
import com.brarorex.barista.domain.product.attributes.DueDefinition
import com.brarorex.barista.domain.product.attributes.FrontCoverDefinition
import com.brarorex.barista.domain.product.attributes.MaterialDefinition
import com.brarorex.barista.domain.product.attributes.PackagingDefinition
import com.brarorex.barista.domain.product.attributes.PaperStockDefinition
import com.brarorex.barista.domain.product.attributes.PrintOnBothSidesDefinition
import com.brarorex.barista.domain.product.attributes.ProofRequiredDefinition
import com.brarorex.barista.domain.product.attributes.SimpleOptionsDefinition

import kotlin.jvm.JvmStatic

/**
 * Every attribute is nullable and defaults to null, so a product carries only the attributes it
 * sets. Collating, cutting, holePunching, folding and laminating share SimpleOptionsDefinition,
 * and custom and customOperatorOnly share CustomDefinition.
 */
data class ProductAttributes (
    val due: DueDefinition? = null,
    val copies: CopiesDefinition? = null,
    val color: ColorDefinition? = null,
    val printOnBothSides: PrintOnBothSidesDefinition? = null,
    val paperStock: PaperStockDefinition? = null,
    val collating: SimpleOptionsDefinition? = null,
    val frontCover: FrontCoverDefinition? = null,
    val backCover: BackCoverDefinition? = null,
    val binding: BindingDefinition? = null,
    val cutting: SimpleOptionsDefinition? = null,
    val holePunching: SimpleOptionsDefinition? = null,
    val folding: SimpleOptionsDefinition? = null,
    val packaging: PackagingDefinition? = null,
    val laminating: SimpleOptionsDefinition? = null,
    val proofRequired: ProofRequiredDefinition? = null,
    val material: MaterialDefinition? = null,
    val custom: CustomDefinition? = null,
    val customOperatorOnly: CustomDefinition? = null
) {
    companion object {
        /**
         * JsonCreator makes Jackson build instances through this method rather than the
         * constructor, and JvmStatic exposes it as a real static method on the class. Parameters
         * without a JsonProperty annotation are bound by their own names.
         */
        @JvmStatic @JsonCreator fun of (
            due: DueDefinition? = null,
            copies: CopiesDefinition? =null,
            @JsonProperty ("printColor") color: ColorDefinition? =null,
            @JsonProperty ("singleOrDoubleSided") printOnBothSides: PrintOnBothSidesDefinition? =null,
            paperStock: PaperStockDefinition? =null,
            collating: SimpleOptionsDefinition? =null,
            frontCover: FrontCoverDefinition? =null,
            backCover: BackCoverDefinition? = null,
            binding: BindingDefinition? = null,
            cutting: SimpleOptionsDefinition? = null,
            holePunching: SimpleOptionsDefinition? = null,
            folding: SimpleOptionsDefinition? = null,
            packaging: PackagingDefinition? =null,
            laminating: SimpleOptionsDefinition? = null,
            proofRequired: ProofRequiredDefinition? = null,
            material: MaterialDefinition? = null,
            custom: CustomDefinition? = null,
            customOperatorOnly: CustomDefinition? = null
        ): ProductAttributes {

           // Arguments are passed by position, so their order must match the constructor's
           // parameter order. Swapping two SimpleOptionsDefinition arguments, such as cutting and
           // folding, would still compile but would store each value under the wrong attribute.
           return ProductAttributes (
                DueDefinition.nullIfNotVisible(due),
                CopiesDefinition.nullIfNotVisible(copies),
                ColorDefinition.nullIfNotVisible(color),
                PrintOnBothSidesDefinition.nullIfNotVisible(printOnBothSides),
                paperStock,
                collating,
                frontCover,
                backCover,
                binding,
                cutting,
                holePunching,
                folding,
                packaging,
                laminating,
                proofRequired,
                material,
                custom,
                customOperatorOnly
            )
        }

    }


}
