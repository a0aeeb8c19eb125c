/*
 * Produces a CSV download of one room's orders for operators. Query parameters are bound into a
 * filter and paging settings, and OrdersService returns one page of matching orders.
 * OrdersReportService then renders only that page's content as CSV, using the caller's UTC offset.
 * An unknown status id or a bad date range becomes a 400 response, and an IOException becomes a
 * 500.
 */
package com.brarorex.barista.web.reports;

import com.brarorex.barista.domain.order.InvalidDateRangeException;
import com.brarorex.barista.domain.order.Order;
import com.brarorex.barista.domain.order.OrdersReportService;
import com.brarorex.barista.domain.order.OrdersService;
import com.brarorex.barista.domain.orderstatus.OrderStatusNotFoundException;
import com.brarorex.barista.web.GrumpyResponseKt;
import com.brarorex.barista.web.orders.requests.OrdersFilterRequest;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/reports/orders")
public class OrdersReportController {

    private final static Logger log = LoggerFactory.getLogger(OrdersReportController.class);

    private final OrdersService ordersService;
    private final OrdersReportService ordersReportService;

    @Autowired
    public OrdersReportController(OrdersService ordersService, OrdersReportService ordersReportService) {
        this.ordersService = ordersService;
        this.ordersReportService = ordersReportService;
    }

    @GetMapping
    @PreAuthorize("hasRole('OPERATOR')")
    public ResponseEntity ordersReport(
            @RequestParam Long roomId,
            OrdersFilterRequest filter,
            @RequestParam(required = false, defaultValue = "0") int utcOffset,
            @RequestParam(required = false, defaultValue = "20000") int size,
            Pageable pageable
    ) {
        try {
            // The size parameter replaces the page size bound into Pageable, while the page number
            // and sort are kept. With the defaults this is page 0 with 20000 rows, and orders past
            // that size are left out of the report.
            pageable = PageRequest.of(pageable.getPageNumber(), size, pageable.getSort());

            // Any of the filter's getters may return no value when its parameter is absent, and
            // interpreting them is left to the service.
            final Page<Order> page = ordersService.process(roomId,
                    filter.getKeyword(),
                    filter.getStatusId(),
                    filter.getProductId(),
                    filter.getOrderDateRangeFilter(),
                    pageable);

            // Only the current page's orders are passed, never the full result count. The
            // utcOffset goes through unchanged and is 0 when omitted.
            final String csv = ordersReportService.csvContent(roomId, page.getContent(), utcOffset);

            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.CONTENT_TYPE, "text/csv; charset=utf-8");
            // The attachment disposition makes browsers save the body as orders.csv instead of
            // showing it inline.
            headers.set(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment;filename=\"%s\"", "orders.csv"));

            return ResponseEntity.ok().headers(headers).body(csv);
        } catch (OrderStatusNotFoundException e) {
            // The offending status id is logged, and the 400 is returned with an empty body.
            log.warn("Cannot process invalid statusId of {}", filter.getStatusId());
            return ResponseEntity.badRequest().build();
        } catch (InvalidDateRangeException e) {
            // Unlike the status case, the 400 here carries a body built from the exception.
            return ResponseEntity.badRequest().body(GrumpyResponseKt.grumpyResponse(e));
        } catch (IOException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
