// Stand-in for GoogleBillingUtil of the billing SDK that the plug-in is written against, which is
// not served here: a small working replacement over the Google Play stand-in (PlayStore). Its
// callbacks run at once on the calling thread. It has no order server or purchase history, so the
// listeners for those are taken and never called.
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.PlayStore;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillingUtil {
    private static final String INAPP = "inapp";
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();

    private boolean autoConsumeAsync;
    private VerifyPurchaseUtil verifyPurchaseUtil;
    private String[] inAppSKUS = new String[0];
    private OnStartSetupFinishedListener onStartSetupFinishedListener;
    private OnQueryFinishedListener onQueryFinishedListener;
    private OnPurchaseFinishedListener onPurchaseFinishedListener;
    private OnConsumeFinishedListener onConsumeFinishedListener;
    private OnQueryPurchasesAsyncListener onQueryPurchasesAsyncListener;

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String skuType, List<SkuDetails> list);

        void onQueryFail(int responseCode, String skuType, List<SkuDetails> list);

        void onQueryError();
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);

        void onPurchasePending(int responseCode, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(int responseCode);

        void onPurchaseError(String msg);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String purchaseToken);

        void onConsumeFail(int responseCode, String msg);

        void onRepeatConsume(String purchaseToken);
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> googlePurchases);

        void onQueryUnConsumeFail(int responseCode, String msg);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> list);
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String sku, List<Purchase> list);
    }

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    public GoogleBillingUtil setDebugAble(boolean debugAble) {
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsumeAsync) {
        this.autoConsumeAsync = autoConsumeAsync;
        return this;
    }

    /** The purchases are verified with this after they complete; null verifies none. */
    public GoogleBillingUtil setAutoVerifyPurchase(VerifyPurchaseUtil verifyPurchaseUtil) {
        this.verifyPurchaseUtil = verifyPurchaseUtil;
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] inAppSKUS) {
        this.inAppSKUS = inAppSKUS;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        onStartSetupFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        onQueryFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        onPurchaseFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        onConsumeFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        onQueryPurchasesAsyncListener = listener;
        return this;
    }

    /** Connects to the store, then asks it for the details of the in-app SKUs that it lists. */
    public GoogleBillingUtil build(Context context) {
        onStartSetupFinishedListener.onSetupSuccess();
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : inAppSKUS) {
            SkuDetails details = PlayStore.getSkuDetails(sku);
            if (details != null) {
                list.add(details);
            }
        }
        onQueryFinishedListener.onQuerySuccess(INAPP, list);
        return this;
    }

    /**
     * The activity is not used in this stub: the purchase is granted or refused through PlayStore
     * with no purchase screen shown, whereas a Google Play Billing purchase flow is launched from
     * an activity and shows the user a purchase screen.
     */
    public void purchaseInApp(Activity activity, String sku) {
        if (PlayStore.getSkuDetails(sku) == null) {
            onPurchaseFinishedListener.onPurchaseFailed(ITEM_UNAVAILABLE);
            return;
        }
        if (PlayStore.owns(sku)) {
            onPurchaseFinishedListener.onPurchaseFailed(ITEM_ALREADY_OWNED);
            return;
        }
        Purchase purchase = PlayStore.pay(sku);
        if (purchase == null) {
            onPurchaseFinishedListener.onPurchaseCanceled();
            return;
        }
        onPurchaseFinishedListener.onPurchaseCompleted(0, purchase);
        if (verifyPurchaseUtil != null) {
            verifyPurchaseUtil.verifyPurchase(0, purchase);
        }
        if (autoConsumeAsync) {
            consumeAsync(purchase.getPurchaseToken());
        }
    }

    /** Hands the owned purchases over once for each in-app SKU. */
    public void queryPurchasesInApp() {
        for (String sku : inAppSKUS) {
            onQueryPurchasesAsyncListener.onQueryPurchasesAsyncCallback(sku, PlayStore.getOwnedPurchases());
        }
    }

    public void consumeAsync(String purchaseToken) {
        if (PlayStore.consume(purchaseToken)) {
            onConsumeFinishedListener.onConsumeSuccess(purchaseToken);
        } else {
            onConsumeFinishedListener.onConsumeFail(ITEM_NOT_OWNED, "item not owned");
        }
    }
}
