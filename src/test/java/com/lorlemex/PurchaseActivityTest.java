/*
 * Robolectric tests that drive PurchaseActivity the way Unity does: the private InitIAP is called
 * by reflection on the static Instance, then Pay, QueryPurchases or showToast.
 * UnityPlayer.UnitySendMessage prints each message to standard output, so every test swaps
 * System.out for a buffer and reads the messages back through unityMessages. PlayStore keeps its
 * paid flag and owned purchases in static fields shared by all tests, so each test resets paid
 * afterwards and any purchase it makes must end consumed.
 */
package com.lorlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.PlayStore;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Drives PurchaseActivity as Unity does and reads what UnitySendMessage received. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    /**
     * JUnit makes a new instance for each test, so this buffer starts empty for each test.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureOutput() {
        stdout = System.out;
        // Autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        // Owned purchases are not reset here; a test that left one owned would make a later Pay of
        // that SKU fail with code 7.
        PlayStore.setPaid(false);
    }

    /** InitIAP as Unity calls it through JNI, on an Activity. */
    private PurchaseActivity initIAP(boolean debug, String... skus) throws Exception {
        // A real Activity from Robolectric serves as the Context that InitIAP needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Method initIAP = PurchaseActivity.class.getDeclaredMethod("InitIAP", Context.class, String[].class, boolean.class);
        initIAP.setAccessible(true);
        initIAP.invoke(PurchaseActivity.Instance, activity, skus, debug);
        return PurchaseActivity.Instance;
    }

    private List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage GoogleIAP ")) {
                messages.add(line.substring("UnitySendMessage GoogleIAP ".length()));
            }
        }
        return messages;
    }

    @Test
    public void testFunPrintsTheBridgeLine() {
        PurchaseActivity.TestFun();
        assertEquals("PurchaseActivity::TestFun()\n", out.toString());
    }

    @Test
    public void initIapSetsUpAndListsTheDetailsOfTheGivenSkusThatTheStoreHas() throws Exception {
        initIAP(true, "coins_100", "gems_999", "no_ads");
        String printed = out.toString();
        assertTrue(printed, printed.contains("[onSetupSuccess]"));
        assertTrue(printed, printed.contains("sku: 100 Coins - coins_100 - $0.99\n"));
        assertTrue(printed, printed.contains("sku: Remove Ads - no_ads - $2.99\n"));
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts every "sku:
        // ": two, since the store lists no gems_999.
        assertEquals(printed, 2, printed.split("sku: ", -1).length - 1);
    }

    @Test
    public void payUnpaidIsCanceled() throws Exception {
        // The store is unpaid by default, so PlayStore.pay returns null and the cancel callback
        // sends an empty text.
        initIAP(false, "coins_100").Pay("coins_100");
        assertEquals(List.of("JavaCallPayCanceled \"\""), unityMessages());
        assertTrue(PlayStore.getOwnedPurchases().isEmpty());
    }

    @Test
    public void payPaidIsVerifiedSentToUnityAndConsumed() throws Exception {
        PurchaseActivity purchaseActivity = initIAP(false, "coins_550");
        PlayStore.setPaid(true);
        purchaseActivity.Pay("coins_550");

        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("JavaCallConsumePurchase \""));
        // Drops the method name, the opening quote and the closing quote, leaving the bare JSON.
        String json = messages.get(0).substring("JavaCallConsumePurchase \"".length(), messages.get(0).length() - 1);
        JSONObject purchase = JSON.parseObject(json);
        assertEquals("inapp", purchase.getString("purchaseType"));
        assertEquals("coins_550", purchase.getString("productId"));
        assertEquals("$4.99", purchase.getString("price"));
        assertEquals("4990000", purchase.getString("priceAmountMicros"));
        assertEquals("USD", purchase.getString("priceCurrencyCode"));
        // The number is 1000 plus the purchases granted so far in the run, which depends on
        // earlier tests, so only the prefix is checked.
        assertTrue(json, purchase.getString("orderId").startsWith("GPA."));
        assertTrue(PlayStore.getOwnedPurchases().isEmpty());
    }

    @Test
    public void payOfASkuTheStoreDoesNotListFailsWithCode4InDebug() throws Exception {
        initIAP(true, "coins_100").Pay("gems_999");
        assertEquals(List.of("JavaCallPayFailed \"4\""), unityMessages());
    }

    @Test
    public void aPurchaseThatVerificationFindsInvalidFails() throws Exception {
        initIAP(false, "coins_100");
        // PlayStore.isGranted finds no such order, so the verifier reports purchase state 1.
        VerifyPurchaseUtil.getInstance().verifyPurchase(0, new Purchase("GPA.forged", "forged-token", List.of("coins_100")));
        assertEquals(List.of("JavaCallPayFailed \"\""), unityMessages());
    }

    @Test
    public void payOfAnOwnedSkuConsumesTheOwnedPurchaseAndSendsPaySuccess() throws Exception {
        PurchaseActivity purchaseActivity = initIAP(true, "coins_100", "no_ads");
        PlayStore.setPaid(true);
        // Buys outside the activity, so the store already owns no_ads when Pay runs.
        PlayStore.pay("no_ads");
        PlayStore.setPaid(false);
        purchaseActivity.Pay("no_ads");
        // Order matters: the code-7 failure of Pay comes before the success for the owned
        // purchase.
        assertEquals(List.of("JavaCallPayFailed \"7\"", "JavaCallPaySuccess \"no_ads\""), unityMessages());
        assertTrue(PlayStore.getOwnedPurchases().isEmpty());
    }

    @Test
    public void queryPurchasesConsumesTheOwnedAndSendsPaySuccessForTheSkuBeingBought() throws Exception {
        PurchaseActivity purchaseActivity = initIAP(false, "coins_100", "no_ads");
        purchaseActivity.Pay("coins_100");
        PlayStore.setPaid(true);
        PlayStore.pay("coins_100");
        PlayStore.pay("no_ads");
        PlayStore.setPaid(false);
        // Both owned purchases end consumed, yet only coins_100, the SKU last passed to Pay, gets
        // a success message.
        purchaseActivity.QueryPurchases();
        assertEquals(List.of("JavaCallPayCanceled \"\"", "JavaCallPaySuccess \"coins_100\""), unityMessages());
        assertTrue(PlayStore.getOwnedPurchases().isEmpty());
    }

    @Test
    public void showToastShowsAShortToastWithTheText() throws Exception {
        initIAP(false, "coins_100").showToast("Shop closed");
        assertEquals("Shop closed", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
