// Stand-in for GooglePurchase of the billing SDK that the plug-in is written against, which is not
// served here: the result of an order verification, filled in by VerifyPurchaseUtil.
package com.yifants.sdk.purchase;

public class GooglePurchase {
    /** -1 not verified, 0 a valid order, 2 timed out, any other an invalid order. */
    int purchaseState = -1;
    String purchaseType;
    String price;
    String orderId;
    String productId;
    String priceCurrencyCode;

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public String getPrice() {
        return price;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
