package com.zalneren.marketlib;

import java.util.List;

/**
 * Result of a purchases query: response code 0 means OK.
 */
public class PurchasesResult {

    private final int responseCode;
    private final List<Purchase> purchasesList;

    public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
        this.responseCode = responseCode;
        this.purchasesList = purchasesList;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public List<Purchase> getPurchasesList() {
        return purchasesList;
    }
}
