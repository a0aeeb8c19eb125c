/*
 * Lists the calling user's own orders within one room. The user id comes from the security context
 * and never from the request, so a caller picks the room but cannot pick whose orders are
 * returned. The repository returns order views, most recently status-updated first. The assembler
 * then wraps them as a collection of summary resources.
 */
package com.brarorex.barista.web.orders;

import com.brarorex.barista.domain.order.OrderRepository;
import com.brarorex.barista.security.BaristaSecurityContext;
import com.brarorex.barista.web.orders.requests.views.OrderView;
import com.brarorex.barista.web.orders.resources.view.OrderViewSummaryResource;
import com.brarorex.barista.web.orders.resources.view.OrderViewSummaryResourceAssembler;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.CollectionModel;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for user facing order processes.
 */
@RestController
@RequestMapping("/api/me/orders")
public class MyOrdersController {

    /**
     * Read-only use here: the query method derives its filtering and ordering from its name.
     */
    private final OrderRepository orderRepository;

    private final BaristaSecurityContext securityContext;

    private final OrderViewSummaryResourceAssembler orderViewSummaryResourceAssembler;

    @Autowired
    public MyOrdersController(
            OrderRepository orderRepository,
            BaristaSecurityContext securityContext,
            OrderViewSummaryResourceAssembler orderViewSummaryResourceAssembler) {
        this.orderRepository = orderRepository;
        this.securityContext = securityContext;
        this.orderViewSummaryResourceAssembler = orderViewSummaryResourceAssembler;
    }

    /**
     * Finds all the orders within a given room, by the current user.
     *
     * @param roomId the identification attribute of the room.
     * @return wrapped list of {@link OrderViewSummaryResource}s.
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json")
    public CollectionModel<OrderViewSummaryResource> myOrders(@RequestParam Long roomId) {
        // No room existence check is made, so an unknown roomId simply yields whatever the query
        // finds, typically an empty collection rather than a 404.
        List<OrderView> orders = orderRepository.findByUserIdAndRoomIdOrderByStatusUpdatedDesc(
            securityContext.userId(), roomId);

        // The repository's ordering is kept as is, since the assembler only converts and wraps.
        return orderViewSummaryResourceAssembler.toCollectionModel(orders);
    }
}
