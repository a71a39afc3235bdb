/*
 * Wraps a Google Play in-app purchase helper library for a Unity game and reports outcomes by
 * calling UnityPlayer.UnitySendMessage on the "GoogleIAP" object through reflection. InitIAP has
 * to run first: it stores the context and builds the verification and billing helpers, with this
 * object as the listener for setup, query, consume, verification and purchase events. A purchase
 * goes from Pay through the billing helper to the anonymous purchase listener, then to the
 * verification helper, whose onVerifyFinish sends a JSON order summary to Unity. Owned items are
 * consumed from onQueryPurchasesAsyncCallback, and onConsumeSuccess reports the SKU when it
 * matches currentPurchaseSKU, which every callback reads as shared state.
 */
package com.lorlemex;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 支付类，结果通过UnitySendMessage回传给Unity.
 1. 初始化IAP InitIAP
 2. 发起支付 Pay
 */
public class PurchaseActivity implements GoogleBillingUtil.OnStartSetupFinishedListener,
        GoogleBillingUtil.OnQueryFinishedListener, GoogleBillingUtil.OnConsumeFinishedListener,
        GoogleBillingUtil.OnQueryUnConsumeOrderListener, VerifyPurchaseUtil.OnVerifyPurchaseListener,
        GoogleBillingUtil.OnQueryHistoryQurchaseListener, GoogleBillingUtil.OnQueryPurchasesAsyncListener {
    /**
     * Eagerly created shared instance, so callers using Instance all share currentPurchaseSKU, the
     * cached lists and the helpers built by InitIAP.
     */
    public static PurchaseActivity Instance = new PurchaseActivity();
    public static void TestFun(){
        System.out.println("PurchaseActivity::TestFun()");
    }

    /**
     * Set by InitIAP. Pay casts it to Activity and showToast passes it to Toast, so it must be an
     * Activity and must be set before either runs.
     */
    Context _con;
    /**
     * Assigned only in onQueryPurchasesAsyncCallback. onConsumeSuccess searches it by purchase
     * token, so a consume reported before any owned-purchase query returns finds nothing to send.
     */
    private List<Purchase> inappPurchaseList;
    /**
     * Starts as an empty list, and onQuerySuccess replaces it only with a non-null list, so it is
     * never null.
     */
    private List<SkuDetails> listSku = new ArrayList<>();
    //区分是购买商品还是自动消耗商品,true为购买商品，默认购买商品
    boolean isPurchase = true;
    // 开启调试
    boolean debugAble = false;
    /**
     * 开启自动消耗商品（商品默认都是消耗品，所有调用了consumeAsync方法才能进行下次购买）
     * 这里推荐大家在onPurchaseCompleted()回调中进行调用consumeAsync，或者主动调用consumeAsync进行消耗付费成功的商品
     */
    boolean  mAutoConsumeEnabled = true;
    /**
     * 开启自动验证订单有效性,true，自动进行订单有效性验证(推荐大家使用自动验证)，
     * 开启后购买成功后自动调用订单有效性验证接口，最终将验证结果通
     * 过onVerifyFinish()进行回调，如果设置为false则需要手动执行订单有效性验证 ，需调用verifyPurchase()
     */
    boolean  autoVerifyAble = true;
    // 谷歌消耗型商品util
    GoogleBillingUtil googleBillingUtil = null;
    // 自己服务器验证订单的工具类
    VerifyPurchaseUtil verifyPurchaseUtil = null;

    /**
     * Holds the last verification result whose state was 0. onVerifyFinish overwrites it and then
     * reads the order fields back from it.
     */
    private GooglePurchase purchaseGoogle = new GooglePurchase();
    // 当前买的sku
    private String currentPurchaseSKU = "";
    // 初始化IAP
    private void InitIAP(Context context, String[] sku,boolean debug)
    {

        // The flags are set before the builders run because debugAble is passed into the billing
        // helper's builder below.
        debugAble = debug;
        _con = context;
        if(debugAble){
            System.out.println("PurchaseActivity::[initSDK] \u521d\u59cb\u5316");
        }
        /**
         * 初始化服务器验证工具类verifyPurchaseUtil，并设置验证结果监听
         * setOnVerifyPurchaseListener(this)，表明验证结果在当前类中进行监听
         * 本类中需要实现VerifyPurchaseUtil.OnVerifyPurchaseListener接口，
         * 最后调用build()方法创建verifyPurchaseUtil
         */
        verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
                .setMaxVerifyTime(15)

                .setOnVerifyPurchaseListener(this)

                .build(context);

        /**
         * 初始化谷歌支付工具类googleBillingUtil，同样的需要设置相关的回调
         * 本类中需要实现googleBillingUtil相关回调监听接口，
         * 最后调用build()方法创建googleBillingUtil
         */
        googleBillingUtil = GoogleBillingUtil.getInstance()
                .setDebugAble(debugAble)
                .setAutoConsumeAsync(mAutoConsumeEnabled)
                .setAutoVerifyPurchase(autoVerifyAble ? verifyPurchaseUtil : null)
                .setInAppSKUS(sku)

                .setOnStartSetupFinishedListener(this)
                .setOnQueryFinishedListener(this) // 查询商品详细信息
                .setOnQueryUnConsumeOrderListener(this) // 查询未消耗的订单
                .setOnPurchaseFinishedListener(onPurchaseFinishedListener) // 购买回调
                .setOnConsumeFinishedListener(this) // 消耗型回调
                .setOnQueryHistoryQurchaseListener(this) // 历史购买记录
                .setOnQueryPurchasesAsyncListener(this) // 查询所有未消耗商品的订单
                .build(context);
    }
    /**
     * @param sku [商品id]
     *            <p>
     *            购买商品
     */
    public void Pay(String sku) {
        if (debugAble)
            System.out.println("PurchaseActivity::[Pay] \u53d1\u8d77\u652f\u4ed8" + sku);
        // Kept for later callbacks, getSkuPurchase and onConsumeSuccess, which match on it.
        // Calling Pay again before the first purchase finishes replaces it.
        currentPurchaseSKU = sku;
        isPurchase = true;
        // If the context stored by InitIAP is not an Activity, this cast throws
        // ClassCastException.
        googleBillingUtil.purchaseInApp((Activity) _con, sku);
    }
    /**
     * Asks the billing helper for owned in-app purchases. The results arrive through
     * onQueryPurchasesAsyncCallback.
     */
    public void QueryPurchases() {
        isPurchase = false;
        googleBillingUtil.queryPurchasesInApp();
    }
    // 判断之前是否购买了这个商品
    private Purchase hasBuyInApp(String sku, List<Purchase> listPurchase) {
        // Returns the first purchase, in list order, that lists sku among its SKUs, and returns
        // null for a null list, an empty list or no match. For example, sku "gem_10" with
        // purchases [{coins}, {gem_10}] returns the second purchase. The comparison is
        // case-sensitive, unlike the case-insensitive matches in onConsumeSuccess and
        // getSkuPurchase.
        if (null != listPurchase && listPurchase.size() > 0) {
            for (Purchase purchase : listPurchase) {
                //大部分商品purchase.getSkus()只拥有一个sku
                for (String s : purchase.getSkus()) {
                    if (sku.equals(s)) {
                        return purchase;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 购买回调
     */
    GoogleBillingUtil.OnPurchaseFinishedListener onPurchaseFinishedListener = new GoogleBillingUtil.OnPurchaseFinishedListener() {
        /**
         * 购买成功后的回调
         *
         * @param responseCode
         * @param purchase
         */
        @Override
        public void onPurchaseCompleted(int responseCode, final Purchase purchase) {
            // autoVerifyAble is true, so the billing helper was given verifyPurchaseUtil at build
            // time. Verification and the Unity report therefore happen in onVerifyFinish, and
            // nothing is sent to Unity from here.
            if(debugAble)
            System.out.println("PurchaseActivity::[onPurchaseSuccess] \u8d2d\u4e70\u6210\u529f responseCode: " + responseCode);
            // 由于autoVerifyAble为true，购买成功后会自动调用订单有效性验证接口（这里不处理会重复验证）
            if (!autoVerifyAble) {//如果没有自动验证的话，则手动调用订单有效性验证接口，建议还是使用自动验证
                verifyPurchaseUtil.verifyPurchase(responseCode, purchase);
            }

            // The SKUs are printed even when debugAble is false.
            for (String sku : purchase.getSkus()) {
                System.out.println( "[onPurchaseSuccess] purchase sku: " + sku);
            }
            if(debugAble)
            System.out.println("PurchaseActivity::[onPurchaseSuccess]  purchase ALL: "+  purchase.toString());

        }

        /**
         * 购买请求后的回调，(如果用户的付款方式需要额外的操作，例如需要向父母咨询，这里会在购买过程中收到提醒)
         * 等待用户手机上的提醒完成购买流程
         * @param responseCode
         * @param purchase
         */
        @Override
        public void onPurchasePending(int responseCode, Purchase purchase) {
            // A pending purchase sends no message to Unity. Only the manual verification path
            // below can act on it.
            if(debugAble)
            System.out.println("PurchaseActivity::[onPurchaseCanceled] Purchase on Pending\uff0c\u7b49\u5f85\u7528\u6237\u5b8c\u6210\u8d2d\u4e70");
            if (!autoVerifyAble) {//如果没有自动验证的话，则手动调用订单有效性验证接口，建议还是使用自动验证
                verifyPurchaseUtil.verifyPurchase(responseCode, purchase);
            }
        }
        /**
         * 购买取消后的回调
         */
        @Override
        public void onPurchaseCanceled() {
            if(debugAble)
            System.out.println("PurchaseActivity::[onPurchaseCanceled] \u53d6\u6d88\u8d2d\u4e70 ");
            // This is the only outcome in this listener that always reaches Unity. The message
            // argument is an empty string.
            CallUnity("GoogleIAP", "JavaCallPayCanceled", "");
        }

        /**
         * 购买失败后的回调
         * @param responseCode
         */
        @Override
        public void onPurchaseFailed(int responseCode) {
            // The failure message to Unity carries the response code as text and is sent only when
            // debugAble is true.
            if(debugAble){
                System.out.println("PurchaseActivity::[onPurchaseFailed] \u8d2d\u4e70\u5931\u8d25 responseCode: " + responseCode);
                CallUnity("GoogleIAP", "JavaCallPayFailed", ""+responseCode);
            }
            //（ItemAlreadyOwned）
            if (responseCode == 7) {
                // Code 7 is the Billing library's ITEM_ALREADY_OWNED. Querying owned purchases
                // lets onQueryPurchasesAsyncCallback consume the owned item so it can be bought
                // again.
                isPurchase = false;
                googleBillingUtil.queryPurchasesInApp();
            }
        }
        /**
         * 购买出现异常后的回调
         * @param msg
         */
        @Override
        public void onPurchaseError(String msg) {
            // As in onPurchaseFailed, Unity gets the failure message only when debugAble is true.
            if(debugAble)
            {
                System.out.println("PurchaseActivity::[onPurchaseError] \u8d2d\u4e70\u51fa\u73b0\u5f02\u5e38" + msg);
                CallUnity("GoogleIAP", "JavaCallPayFailed", "");
            }
        }
    };

    @Override
    public void onConsumeSuccess(String purchaseToken) {
        // 这里可以调用业务服务器接口，给用户增加商品数量
        if (debugAble) {
            System.out.println("PurchaseActivity::[onConsumeSuccess] inapp\u6d88\u8017\u6210\u529f");
        }
        // Unity is told only about a SKU that matches currentPurchaseSKU, ignoring case. Consuming
        // a token for any other SKU, or with no cached list, sends nothing.
        if (null != inappPurchaseList && inappPurchaseList.size() > 0) {
            for (Purchase purchase : inappPurchaseList) {
                // Token equality picks out the purchase that was just consumed, from the list
                // cached by the last owned-purchases query.
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    for (String s : purchase.getSkus()) {
                        // For example, currentPurchaseSKU "Gem_10" matches the purchase SKU
                        // "gem_10", and Unity receives "gem_10", the purchase's own spelling.
                        if(currentPurchaseSKU.equalsIgnoreCase(s)){
                            CallUnity("GoogleIAP", "JavaCallPaySuccess", s);
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed or repeated consume is only logged. Unity gets no message for either.
     */
    @Override
    public void onConsumeFail(int responseCode, String msg) {
        if (debugAble)
            System.out.println("PurchaseActivity::[onConsumeFail] \u6d88\u8017\u5931\u8d25");
    }

    @Override
    public void onRepeatConsume(String purchaseToken) {
        if (debugAble)
            System.out.println("PurchaseActivity::[onRepeatConsume] \u91cd\u590d\u6d88\u8017");
    }

    @Override
    public void onQuerySuccess(String skuType, List<SkuDetails> listSku) {
        if (debugAble)
            System.out.println("PurchaseActivity::[onQuerySuccess] \u67e5\u8be2\u5546\u54c1\u8be6\u60c5\u6210\u529f");

        if (null != listSku) {
            // The stored details are used for price lookups. A null list leaves the previous cache
            // in place.
            this.listSku = listSku;
            for (SkuDetails skuDetails : listSku) {
                if (debugAble)
                    System.out.println("PurchaseActivity::[onQuerySuccess]  sku: " + skuDetails.getTitle() + " - " + skuDetails.getSku() + " - " + skuDetails.getPrice());
            }
        }
    }
    /**
     * Matches on currentPurchaseSKU, not on the purchase's SKUs, and takes the first hit.
     * Returns null when the list is null, empty or has no match.
     */
    private PurchaseObject getSkuPurchase(List<SkuDetails> listSku, Purchase purchase)
    {
        // Created before the search but returned only on a match.
        PurchaseObject purchaseObject = new PurchaseObject();
        if (null != listSku && listSku.size() > 0) {
            for (SkuDetails skuDetails : listSku) {
                if (skuDetails.getSku().equalsIgnoreCase(currentPurchaseSKU)) {
                    purchaseObject.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
                    purchaseObject.setPrice(skuDetails.getPrice());
                    // Only the order id comes from the purchase. The price, currency and product
                    // id come from the matched details.
                    purchaseObject.setOrderId(purchase.getOrderId());
                    purchaseObject.setProductId(skuDetails.getSku());
                    // The long micros value is turned into decimal text, so 990000 becomes
                    // "990000".
                    purchaseObject.setPriceAmountMicros(skuDetails.getPriceAmountMicros()+"");

                    return purchaseObject;
                }
            }
        }
        return null;
    }
    @Override
    public void onQueryFail(int responseCode, String skuType, List<SkuDetails> list) {
        if (debugAble)
            System.out.println("PurchaseActivity::[onQueryFail] \u67e5\u8be2\u5546\u54c1\u8be6\u60c5\u5931\u8d25" + "skuType: " + skuType + "; responseCode: " + responseCode);
    }
    //查询异常回调
    @Override
    public void onQueryError() {
        if (debugAble)
            System.out.println("PurchaseActivity::[onQueryError] \u67e5\u8be2\u5546\u54c1\u8be6\u60c5\u5f02\u5e38");
    }


    /**
     * The history query and the unconsumed-order callbacks from our server below only log. Their
     * lists are neither stored nor forwarded.
     */
    @Override
    public void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> list) {
        if (debugAble)
            System.out.println("PurchaseActivity::[onPurchaseHistoryResponse] \u4ecegoogle play server\u67e5\u8be2\u5386\u53f2\u8d2d\u4e70\u8bb0\u5f55");
    }

    @Override
    public void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> googlePurchases) {
        if (debugAble)
            System.out.println("PurchaseActivity::[onQueryUnConsumeSuccess] \u4eceour server\u4e2d\u67e5\u8be2\u672a\u6d88\u8017\u7684\u5546\u54c1\uff0c\u6210\u529f");
    }

    @Override
    public void onQueryUnConsumeFail(int responseCode, String msg) {
        if (debugAble)
            System.out.println("PurchaseActivity::[onQueryUnConsumeFail] \u4eceour server\u4e2d\u67e5\u8be2\u672a\u6d88\u8017\u7684\u5546\u54c1\uff0c\u5931\u8d25" + msg);
    }

    /**
     * The setup callbacks only log, so Unity is not told whether the billing helper finished
     * setting up.
     */
    @Override
    public void onSetupSuccess() {
        if (debugAble)
            System.out.println("PurchaseActivity::[onSetupSuccess] sdk\u521d\u59cb\u5316\u6210\u529f");
    }

    @Override
    public void onSetupFail(int responseCode) {
        if (debugAble)
            System.out.println("PurchaseActivity::[onSetupFail] SDK\u521d\u59cb\u5316\u5931\u8d25");
    }

    @Override
    public void onSetupError() {
        if (debugAble)
            System.out.println("PurchaseActivity::[onSetupError] SDK\u521d\u59cb\u5316\u4e2d\u51fa\u73b0\u5f02\u5e38\u60c5\u51b5");
    }
    //将校验的结果返回到此处
    @Override
    public void onVerifyFinish(GooglePurchase googlePurchase) {
        //没有进行校验
        if (googlePurchase.getPurchaseState() == -1) {
            // State -1 means no verification was done. It returns without any Unity message.
            if (debugAble)
                System.out.println("PurchaseActivity::[onVerifyFinish] \u8fd8\u672a\u9a8c\u8bc1");
            return;
        }

        /**
         * 订单验证结果的状态码:
         * -1 未进行订单验证
         * 0 有效订单
         * 2 超时
         * 其他 无效订单
         */
        //验证通过
        if (googlePurchase.getPurchaseState() == 0) {
            // The result is stored first, so the reads below come from the field that now refers
            // to googlePurchase.
            purchaseGoogle = googlePurchase;
            if (debugAble)
                System.out.println("PurchaseActivity::[onVerifyFinish] \u8ba2\u5355\u6709\u6548");

            PurchaseObject purchaseObject = new PurchaseObject();
            purchaseObject.setPurchaseType(this.purchaseGoogle.getPurchaseType());
            purchaseObject.setPrice(this.purchaseGoogle.getPrice());
            purchaseObject.setOrderId(this.purchaseGoogle.getOrderId());
            // Micros are derived from the display price text, not from getPriceAmountMicros. The
            // code strips "$", "," and "." and appends four zeros, so "$4.99" becomes "499" and
            // then "4990000", and "$1,234.50" becomes "1234500000".
            purchaseObject.setPriceAmountMicros(
                    this.purchaseGoogle.getPrice().replace("$","").replace(",","").replace(".","") + "0000");
            purchaseObject.setProductId(this.purchaseGoogle.getProductId());
            purchaseObject.setPriceCurrencyCode(this.purchaseGoogle.getPriceCurrencyCode());

            // fastjson serialises the object to JSON. The same text is always logged and then sent
            // to Unity.
            String jsonStr = JSON.toJSONString(purchaseObject);
            System.out.println("PurchaseActivity::[onPurchaseSuccess]  purchase ALL: "+  jsonStr);

            /**
             * 启动自动消耗商品后，下次购买同一商品之前，需要消耗商品。这里由于setAutoConsumeAsync(true)，购买成功后会自动调用googleBillingUtil.consumeAsync()进行消耗
             */
            CallUnity("GoogleIAP", "JavaCallConsumePurchase", jsonStr);


        } else if (googlePurchase.getPurchaseState() == 2) {
            // State 2, a timeout, and any other non-zero state below both send an empty failure
            // message to Unity. Only the log text differs.
            CallUnity("GoogleIAP", "JavaCallPayFailed", "");
            if (debugAble) {
                System.out.println("PurchaseActivity::[onVerifyFinish] \u8d85\u65f6\u65f6\u4f2a\u9a8c\u8bc1");
            }
        } else { //订单无效，建议告诉用户
            if (debugAble)
                System.out.println("PurchaseActivity::[onVerifyFinish] \u8ba2\u5355\u65e0\u6548");
            CallUnity("GoogleIAP", "JavaCallPayFailed", "");
        }
    }

    /**
     * A verification error is only logged. googlePurchase.getProductId() is read only when
     * debugAble is true.
     */
    @Override
    public void onVerifyError(int responseCode, GooglePurchase googlePurchase) {
        //订单验证出错
        if (debugAble)
            System.out.println("PurchaseActivity::[onVerifyError] \u8ba2\u5355\u9a8c\u8bc1\u51fa\u9519 sku: " + googlePurchase.getProductId() + "; responseCode: " + responseCode);
    }


    public void showToast(String str){
        // Relies on _con having been stored by InitIAP.
        Toast.makeText(_con,str,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onQueryPurchasesAsyncCallback(String sku, List<Purchase> list) {
        // sku is the SKU to look for in list. Only the first matching purchase is consumed.
        inappPurchaseList = list;
        // The list is cached before consuming so that onConsumeSuccess can find this purchase's
        // token in it.
        Purchase purchase = hasBuyInApp(sku, list);
        if (null != purchase) {
            if (debugAble)
                System.out.println("PurchaseActivity::\u4f60\u5df2\u7ecf\u8d2d\u4e70\u4e86\u672c\u5546\u54c1\uff0c\u5f00\u59cb\u81ea\u52a8\u6d88\u8017 ");
            // The consume result comes back through onConsumeSuccess or onConsumeFail.
            googleBillingUtil.consumeAsync(purchase.getPurchaseToken());
        }
    }

    void CallUnity(String target, String method, String var) {

        try {
            //将要回调的方法和对象信息
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            // UnityPlayer is looked up by name at run time, so this class needs no compile-time
            // Unity dependency. When the class is absent, the ClassNotFoundException branch logs
            // and nothing is sent.
            Method sendMessage = unityPlayerClass.getMethod(
                    "UnitySendMessage",
                    String.class, String.class, String.class);
            // UnitySendMessage is static, so invoke ignores its first argument. The three strings
            // are the target object name, the method name and the message.
            sendMessage.invoke(unityPlayerClass, target, method, var);
        } catch (IllegalAccessException e) {
            // Each caught failure only prints, and callers get no signal that the message was not
            // delivered.
            System.out.println("GoogleIAP::CallUnity(): illegal method not found");
        } catch (InvocationTargetException e) {
            System.out.println("GoogleIAP::CallUnity(): invoke method not found");
        } catch (NoSuchMethodException e) {
            System.out.println("GoogleIAP::CallUnity(): unitysendmessage method not found");
        } catch (ClassNotFoundException e) {
            System.out.println("GoogleIAP::CallUnity(): unityplayer class not found");
        }
    }

}
