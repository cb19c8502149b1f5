package com.zalneren.marketlib;

/**
 * Price details of one sku; type is "inapp" or "subs".
 */
public class SkuDetails {

    private final String sku;
    private final String price;
    private final String type;

    public SkuDetails(String sku, String price, String type) {
        this.sku = sku;
        this.price = price;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", price=" + price + ", type=" + type + "}";
    }
}
