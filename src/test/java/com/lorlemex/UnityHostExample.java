package com.lorlemex;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * The start: does Unity's part, with Robolectric as the Android host, and no more. Its inputs are
 * -D properties: skus (comma-separated, for InitIAP), debug, buy (the SKUs to Pay for in order,
 * by default the skus) and toast (a text to show). See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        String[] skus = System.getProperty("skus", "coins_100,no_ads").split(",");
        boolean debug = Boolean.parseBoolean(System.getProperty("debug", "true"));
        String[] buy = System.getProperty("buy", String.join(",", skus)).split(",");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PurchaseActivity.TestFun();
        // Unity reaches the private InitIAP through JNI, which ignores Java's access.
        Method initIAP = PurchaseActivity.class.getDeclaredMethod("InitIAP", Context.class, String[].class, boolean.class);
        initIAP.setAccessible(true);
        initIAP.invoke(PurchaseActivity.Instance, activity, skus, debug);
        for (String sku : buy) {
            PurchaseActivity.Instance.Pay(sku);
        }
        PurchaseActivity.Instance.showToast(System.getProperty("toast", "Thanks for playing"));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
