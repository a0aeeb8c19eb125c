/*
 * Serves GET requests for the delivery options of a room as JSON. It loads the options from
 * DeliveryOptionRepository and wraps them in a HAL collection whose items carry self links built
 * by DeliveryOptionResourceAssembler. When the repository yields nothing, the response carries
 * only the status and no body.
 */
package com.brarorex.barista.web.deliveryoptions;

import com.brarorex.barista.domain.deliveryoption.DeliveryOption;
import com.brarorex.barista.domain.deliveryoption.DeliveryOptionRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.CollectionModel;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for retrieving the Delivery Options of a room.
 */
@RestController
@RequestMapping(value = "/api/rooms/{roomId}/deliveryOptions", produces = {"application/json"})
class DeliveryOptionsController {
    private final DeliveryOptionRepository deliveryOptionRepository;

    @Autowired
    DeliveryOptionsController(final DeliveryOptionRepository deliveryOptionRepository) {
        this.deliveryOptionRepository = deliveryOptionRepository;
    }

    /**
     * Retrieve all Delivery Options for a room.
     *
     * @param roomId Room to retrieve the Delivery Options for.
     * @return Collection of Delivery Options, or status 418 if there are none
     */
    @GetMapping
    ResponseEntity<CollectionModel<DeliveryOptionResource>> deliveryOptions(@PathVariable final Long roomId) {
        final List<DeliveryOption> deliveryOptions = deliveryOptionRepository.find(roomId);

        // A null result and an empty list are treated alike, and in both cases the assembler is
        // never reached.
        if (deliveryOptions == null || deliveryOptions.isEmpty()) {
            return ResponseEntity.status(HttpStatus.I_AM_A_TEAPOT).build();
        }

        // A new assembler is created per request because the roomId it needs for the links is
        // bound in its constructor; the collection itself gets no self link here, only its items
        // do.
        return ResponseEntity.ok(new DeliveryOptionResourceAssembler(roomId).toCollectionModel(deliveryOptions));
    }
}
