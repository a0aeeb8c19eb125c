/*
 * Serves operator views of the orders in one room: a filtered, paged search and a workflow board
 * grouping orders by status. The paged search passes the filter fields and pagination to the
 * orders service and wraps the resulting page with HATEOAS paging links, each order rendered by
 * the summary assembler. An unknown status id or a bad date range becomes 400. The workflow
 * endpoint looks up the room and queries the service once per status of that room. It keeps one
 * WorkflowResource per status, in the order the status repository returns them.
 */
package com.brarorex.barista.web.orders;

import com.brarorex.barista.domain.order.InvalidDateRangeException;
import com.brarorex.barista.domain.order.Order;
import com.brarorex.barista.domain.order.OrdersService;
import com.brarorex.barista.domain.orderstatus.OrderStatus;
import com.brarorex.barista.domain.orderstatus.OrderStatusNotFoundException;
import com.brarorex.barista.domain.orderstatus.OrderStatusRepository;
import com.brarorex.barista.domain.orderstatus.OrderStatusType;
import com.brarorex.barista.domain.room.Room;
import com.brarorex.barista.domain.room.RoomRepository;
import com.brarorex.barista.web.GrumpyResponseKt;
import com.brarorex.barista.web.orders.requests.OrdersFilterRequest;
import com.brarorex.barista.web.orders.resources.OrderSummaryResourceAssembler;
import com.brarorex.barista.web.orders.resources.WorkflowResource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PagedResourcesAssembler;
import org.springframework.hateoas.CollectionModel;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for order processes.
 */
@RestController
@RequestMapping(path = "/api/rooms/{roomId}/orders", produces = "application/json")
public class OrdersController {

    private static final Logger log = LoggerFactory.getLogger(OrdersController.class);

    private final OrderStatusRepository statusRepository;

    private final RoomRepository roomRepository;

    private final OrdersService ordersService;

    private final OrderSummaryResourceAssembler orderSummaryResourceAssembler;

    /**
     * Wraps a Spring Data page with paging metadata and links, delegating each element to the
     * summary assembler.
     */
    private final PagedResourcesAssembler<Order> pagedResourcesAssembler;

    @Autowired
    public OrdersController(OrderStatusRepository statusRepository,
                            RoomRepository roomRepository,
                            OrdersService ordersService,
                            PagedResourcesAssembler<Order> pagedResourcesAssembler,
                            OrderSummaryResourceAssembler orderSummaryResourceAssembler) {
        this.statusRepository = statusRepository;
        this.roomRepository = roomRepository;
        this.ordersService = ordersService;
        this.pagedResourcesAssembler = pagedResourcesAssembler;
        this.orderSummaryResourceAssembler = orderSummaryResourceAssembler;
    }

    /**
     * Finds all the orders that match the given request attributes, and are in a status associated to a "room"
     * with the given <code>roomId</code>.
     *
     * @param roomId the identification attribute of the {@link Room}.
     * @param filter          the search criteria for the order process.
     * @param page                     the pagination details that should be applied to the order search criteria.
     * @return wrapped page of order summaries matching the search criteria.
     */
    @SuppressWarnings("WeakerAccess")
    @GetMapping
    @PreAuthorize("hasRole('OPERATOR')")
    public ResponseEntity<?> orders(@PathVariable Long roomId, OrdersFilterRequest filter, Pageable page) {
        try {
            // The filter fields are handed over unvalidated; the service signals a bad status id
            // or date range by throwing.
            Page<Order> orders = ordersService.process(
                    roomId,
                    filter.getKeyword(),
                    filter.getStatusId(),
                    filter.getProductId(),
                    filter.getOrderDateRangeFilter(),
                    page
            );
            // Each Order becomes a summary resource inside a paged model carrying page size, total
            // count and navigation links.
            return ResponseEntity.ok(pagedResourcesAssembler.toModel(orders,orderSummaryResourceAssembler));
        } catch (OrderStatusNotFoundException e) {
            // The bad status id yields an empty 400 body, while a date range error below carries a
            // GrumpyResponse built from the exception.
            log.warn("Cannot process invalid statusId of {}",filter.getStatusId());
            return ResponseEntity.badRequest().build();
        } catch (InvalidDateRangeException e) {
            return ResponseEntity.badRequest().body(GrumpyResponseKt.grumpyResponse(e));
        }
    }

    /**
     * Finds all the orders within a given room, grouped by status.
     *
     * @param roomId  the identification attribute of the {@link Room}.
     * @param keyword the keyword used to search the orders.
     * @param productId          the product the orders are filtered by.
     * @return wrapped list of {@link WorkflowResource}.
     */
    @GetMapping("/workflow")
    @PreAuthorize("hasRole('OPERATOR')")
    public ResponseEntity<CollectionModel<WorkflowResource>> workflowOrders(
        @PathVariable Long roomId,
        @RequestParam(required = false) String keyword,
        @RequestParam(required = false) Long productId) {

        List<WorkflowResource> resources = new ArrayList<>();

        // find returns null for an unknown room rather than throwing, which the check below turns
        // into 404.
        Room room = roomRepository.find(roomId);

        if (room == null) {
            return ResponseEntity.notFound().build();
        }

        List<OrderStatus> statuses = statusRepository.findByRoom(room.getId(), false);
        // One service query runs per status, so the number of queries grows with the room's status
        // count.
        for (OrderStatus orderStatuses : statuses) {
            List<Order> list;
            // New and in-progress statuses list all their orders; the others only the latest 20
            Sort sort = Sort.by(
                    Sort.Direction.DESC,
                    "statusUpdated"
            );
            // Only the New and InProgress types take the unpaged overload, which applies just the
            // sort; every other type goes to the capped branch.
            if (orderStatuses.getType() == OrderStatusType.New || orderStatuses.getType() == OrderStatusType.InProgress) {
                // keyword and productId are null when omitted and are passed to the service
                // unchanged, just as in the capped branch.
                list = ordersService.process(roomId, keyword, orderStatuses, productId, sort);
            } else {
                // Page 0 of size 20 with the descending statusUpdated sort means a status holding
                // 35 orders contributes only its 20 most recently updated; getContent drops the
                // paging metadata.
                list = ordersService.process(roomId, keyword, orderStatuses, productId, PageRequest.of(0, 20, sort))
                        .getContent();
            }

            // Summaries come from the same assembler as the paged endpoint, so an order is
            // rendered alike in both responses.
            WorkflowResource resource = new WorkflowResource(orderStatuses,
                    list.stream()
                            .map(orderSummaryResourceAssembler::toModel)
                            .toList());

            resources.add(resource);
        }

        // The collection carries no paging links, and it is empty when the room has no statuses.
        return ResponseEntity.ok(CollectionModel.of(resources));
    }
}
