/*
 * Builds DeliveryOptionResource models for one room, with self links derived from the
 * DeliveryOptionsController mapping. The room id is fixed per instance.
 */
package com.brarorex.barista.web.deliveryoptions;

import com.brarorex.barista.domain.deliveryoption.DeliveryOption;

import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport;

class DeliveryOptionResourceAssembler extends RepresentationModelAssemblerSupport<DeliveryOption, DeliveryOptionResource> {
    private final Long roomId;

    DeliveryOptionResourceAssembler(final Long roomId) {
        super(DeliveryOptionsController.class, DeliveryOptionResource.class);
        this.roomId = roomId;
    }

    @Override
    public DeliveryOptionResource toModel(final DeliveryOption entity) {
        // The option's name, not a numeric id, becomes the last path segment, so with roomId 5 the
        // self link is /api/rooms/5/deliveryOptions/ followed by that name.
        return createModelWithId(entity.getName(), entity, roomId);
    }

    @Override
    protected DeliveryOptionResource instantiateModel(final DeliveryOption entity) {
        return new DeliveryOptionResource(entity);
    }
}
