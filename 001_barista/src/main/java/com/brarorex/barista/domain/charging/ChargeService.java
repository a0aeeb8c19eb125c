/*
 * Charges an order's customer through PapercutService and then records the charge on the order,
 * all inside one transactional call. charge validates the request, loads and checks the order, and
 * resolves the charging user. It then makes the external charge, and only after that succeeds does
 * it update and save the order. chargeToPapercut builds the external request from the order's
 * user, room, product and optional payment account.
 */
package com.brarorex.barista.domain.charging;

import com.brarorex.barista.domain.order.Order;
import com.brarorex.barista.domain.order.OrderNotFoundException;
import com.brarorex.barista.domain.order.OrderRepository;
import com.brarorex.barista.domain.user.User;
import com.brarorex.barista.domain.user.UserNotFoundException;
import com.brarorex.barista.domain.user.UserRepository;
import com.brarorex.barista.integration.PapercutChargeRequest;
import com.brarorex.barista.integration.PapercutChargeResponse;
import com.brarorex.barista.integration.PapercutService;
import com.brarorex.barista.web.charging.ChargeRequest;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChargeService {

    private final OrderRepository orderRepository;
    private final UserRepository userRepository;
    private final PapercutService papercutService;

    @Autowired
    public ChargeService(OrderRepository orderRepository, UserRepository userRepository, PapercutService papercutService) {
        this.orderRepository = orderRepository;
        this.userRepository = userRepository;
        this.papercutService = papercutService;
    }

    @Transactional
    public Order charge(ChargeRequest request, long chargedByExternalId) throws OrderNotFoundException, OrderAlreadyChargedException, UserNotFoundException, ChargeCustomerException {
        // Validation comes first, so an invalid request fails before any order is loaded.
        request.validate();

        // A null result means no order has the requested id; that case becomes
        // OrderNotFoundException.
        Order order = this.orderRepository.findOneForUpdate(request.getOrderId());
        if (order == null) {
            throw new OrderNotFoundException();
        }

        // An order whose payment is already marked charged is rejected before any external call,
        // so a repeated request does not bill the customer again.
        if (order.getPayment().getCharged()) {
            throw new OrderAlreadyChargedException();
        }

        // The charging user is looked up by external id, not by the entity id; an unknown external
        // id throws UserNotFoundException carrying that id.
        User chargedBy = this.userRepository.findByExternalId(chargedByExternalId)
                .orElseThrow(() -> new UserNotFoundException(chargedByExternalId));

        BigDecimal amount = request.getTotalAmount();
        // The external charge happens before order.charge and save. If it throws
        // ChargeCustomerException, the order is never marked charged or saved in this method.
        chargeToPapercut(amount, order, chargedBy);

        // Records on the order the amount, the request's adjustment and reason, and the user who
        // charged it.
        order.charge(amount, request.getAdjustment(), request.getAdjustmentReason(), chargedBy);

        return this.orderRepository.save(order);
    }

    private void chargeToPapercut(BigDecimal amount, Order order, User chargedBy) throws ChargeCustomerException {
        // The payment account is optional. With none, accountId stays null and the external
        // request carries no account; otherwise the account's external id is converted to Long.
        Long accountId = order.getPayment().getAccount() == null ? null : Long.valueOf(order.getPayment().getAccount().getExternalId());

        PapercutChargeRequest papercutChargeRequest = new PapercutChargeRequest(
                order.getUser().getExternalId(),
                amount,
                String.format("%s - #%04d - %s - %s", order.getRoom().getName(), order.getId(), order.getProduct().getName(), order.getUser().getName()),
                chargedBy.getExternalId(),
                accountId);

        PapercutChargeResponse response = this.papercutService.charge(papercutChargeRequest);

        // Any response not marked completed becomes ChargeCustomerException carrying the
        // response's error text.
        if (!response.isCompleted()) {
            throw new ChargeCustomerException(response.getError());
        }
    }
}
