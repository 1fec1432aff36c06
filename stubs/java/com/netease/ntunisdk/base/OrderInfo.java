package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the unisdk host's order: the product, the product ids of each channel, and the
 * status and reason a channel sets.
 */
public class OrderInfo {
    private final String productId;
    private final Map<String, String> sdkPids = new HashMap<String, String>();
    private String orderId;
    private String orderChannel;
    private int orderStatus;
    private String orderErrReason;

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public Map<String, String> getSdkPids() {
        return sdkPids;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderChannel() {
        return orderChannel;
    }

    public void setOrderChannel(String orderChannel) {
        this.orderChannel = orderChannel;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }

    public void setOrderErrReason(String orderErrReason) {
        this.orderErrReason = orderErrReason;
    }

    @Override
    public String toString() {
        return "OrderInfo [orderId=" + orderId + ", productId=" + productId + ", channel=" + orderChannel
                + ", status=" + orderStatus + ", reason=" + orderErrReason + "]";
    }
}
