// Stand-in for SkuDetails of Google's Play Billing Library, which the registries reached here don't serve.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    /**
     * Built from fields here; the library's SkuDetails parses a JSON string instead.
     */
    public SkuDetails(String sku, String title, String price, String priceCurrencyCode, long priceAmountMicros) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
