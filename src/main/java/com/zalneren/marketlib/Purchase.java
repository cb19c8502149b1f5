package com.zalneren.marketlib;

/**
 * One purchase as a BillingManager reports it. Purchase state 1 means purchased.
 */
public class Purchase {

    private final String sku;
    private final int purchaseState;
    private final boolean acknowledged;
    private final long purchaseTime;

    public Purchase(String sku, int purchaseState, boolean acknowledged, long purchaseTime) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", state=" + purchaseState + ", acknowledged=" + acknowledged
                + ", time=" + purchaseTime + "}";
    }
}
