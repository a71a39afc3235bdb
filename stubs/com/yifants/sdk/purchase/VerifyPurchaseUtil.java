// Stand-in for VerifyPurchaseUtil of the billing SDK that the plug-in is written against, which is
// not served here. The order-verification server it asks is a plain stand-in too: it checks the
// order against the records of the Google Play stand-in and answers at once.
package com.yifants.sdk.purchase;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.PlayStore;

public class VerifyPurchaseUtil {
    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    private OnVerifyPurchaseListener onVerifyPurchaseListener;

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase googlePurchase);

        void onVerifyError(int responseCode, GooglePurchase googlePurchase);
    }

    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }

    /** The stand-in server answers at once, so it never times out. */
    public VerifyPurchaseUtil setMaxVerifyTime(int seconds) {
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        onVerifyPurchaseListener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Context context) {
        return this;
    }

    public void verifyPurchase(int responseCode, Purchase purchase) {
        GooglePurchase googlePurchase = new GooglePurchase();
        googlePurchase.purchaseType = "inapp";
        googlePurchase.orderId = purchase.getOrderId();
        googlePurchase.productId = purchase.getSkus().get(0);
        SkuDetails details = PlayStore.getSkuDetails(googlePurchase.productId);
        if (details != null) {
            googlePurchase.price = details.getPrice();
            googlePurchase.priceCurrencyCode = details.getPriceCurrencyCode();
        }
        googlePurchase.purchaseState = PlayStore.isGranted(purchase) ? 0 : 1;
        onVerifyPurchaseListener.onVerifyFinish(googlePurchase);
    }
}
