/*
 * Finds orders matching optional room, keyword, status, product and date-range criteria, returned
 * either as a page or as a sorted list. The public overloads adapt their arguments and delegate to
 * two private methods. Those methods build a Specification through OrderSpecifications and run it
 * on OrderRepository. Class-level @Transactional wraps every public call.
 */
package com.brarorex.barista.domain.order;

import com.brarorex.barista.domain.orderstatus.OrderStatus;
import com.brarorex.barista.domain.orderstatus.OrderStatusNotFoundException;
import com.brarorex.barista.domain.orderstatus.OrderStatusRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrdersService {

    private final OrderRepository repository;
    private final OrderStatusRepository statusRepository;

    @Autowired
    public OrdersService(OrderRepository repository, OrderStatusRepository statusRepository) {
        this.repository = repository;
        this.statusRepository = statusRepository;
    }

    /**
     * Takes a status id rather than an OrderStatus. A null id means no status criterion, while an
     * unknown id throws; for example, statusId 42 gives "Status not found for statusId=[42]".
     */
    public Page<Order> process(Long roomId, String keyword, Long statusId, Long productId, OrderDateRangeFilter dateRange, Pageable page) throws OrderStatusNotFoundException {
        OrderStatus status = null;

        if(statusId != null) {
            status = this.statusRepository.findById(statusId)
                .orElseThrow(() -> new OrderStatusNotFoundException(String.format("Status not found for statusId=[%d]", statusId)));
        }

        return process(roomId, keyword, status, productId, dateRange, page);
    }

    /**
     * These two overloads never filter by date and pass a null date range to the private methods.
     */
    public List<Order> process(Long roomId, String keyword, OrderStatus status, Long productId, Sort sort) {
        return process(roomId, keyword, status, productId, null, sort);
    }

    public Page<Order> process(Long roomId, String keyword, OrderStatus status, Long productId, Pageable page) {
        return process(roomId, keyword, status, productId, null, page);
    }

    private Page<Order> process(Long roomId, String keyword, OrderStatus status, Long productId, OrderDateRangeFilter dateRange, Pageable page) {
        // Null criteria are passed unchanged to OrderSpecifications, which decides how each null
        // affects the query.
        Specification<Order> filter = OrderSpecifications.INSTANCE.matches(roomId, keyword, status, productId, dateRange);
        return this.repository.findAll(filter, page);
    }

    /**
     * Same filter as the paged variant, but every match is returned as one list ordered by sort.
     */
    private List<Order> process(Long roomId, String keyword, OrderStatus status, Long productId, OrderDateRangeFilter dateRange, Sort sort) {
        Specification<Order> filter = OrderSpecifications.INSTANCE.matches(roomId, keyword, status, productId, dateRange);
        return this.repository.findAll(filter, sort);
    }
}
