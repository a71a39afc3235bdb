/*
 * A mutable bean of six String fields, each with a plain getter and setter and null until set; the
 * keys Unity reads, such as priceAmountMicros, match these property names, as the test's parse of
 * the message shows.
 */
package com.lorlemex;

/**
 * What Unity receives of a verified purchase, as the JSON of JavaCallConsumePurchase.
 */
public class PurchaseObject {
    /**
     * The test expects "inapp" here for a one-time product purchase.
     */
    private String purchaseType;
    private String price;
    private String orderId;
    private String productId;
    /**
     * Kept as text: for a $4.99 product the test reads "4990000", the price in millionths of a
     * unit.
     */
    private String priceAmountMicros;
    private String priceCurrencyCode;

    public String getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }
}
