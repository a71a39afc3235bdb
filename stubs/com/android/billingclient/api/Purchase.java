// Stand-in for Purchase of Google's Play Billing Library, which the registries reached here don't serve.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final List<String> skus;

    /**
     * Built from fields here; the library's Purchase takes purchase JSON and a signature.
     */
    public Purchase(String orderId, String purchaseToken, List<String> skus) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.skus = new ArrayList<>(skus);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", purchaseToken=" + purchaseToken + ", skus=" + skus + "}";
    }
}
