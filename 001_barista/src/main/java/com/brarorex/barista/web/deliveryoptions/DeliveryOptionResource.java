/*
 * Wraps a DeliveryOption as a HATEOAS model so it can carry links, with @JsonUnwrapped placing the
 * option's own properties at the top level of the JSON next to the links. @Relation names it
 * "deliveryOption" when single and "deliveryOptions" in a collection.
 */
package com.brarorex.barista.web.deliveryoptions;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.common.base.MoreObjects;
import com.brarorex.barista.domain.deliveryoption.DeliveryOption;

import org.springframework.hateoas.RepresentationModel;
import org.springframework.hateoas.server.core.Relation;

@Relation(value = "deliveryOption", collectionRelation = "deliveryOptions")
class DeliveryOptionResource extends RepresentationModel<DeliveryOptionResource> {
    @JsonUnwrapped
    private final DeliveryOption deliveryOption;

    DeliveryOptionResource(final DeliveryOption deliveryOption) {
        this.deliveryOption = deliveryOption;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("deliveryOption", deliveryOption)
                .toString();
    }
}
