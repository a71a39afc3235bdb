// Stand-in for Google Play's billing service, which is not rebuilt here. It lists the products of
// play-store-products.tsv, grants purchases and keeps which of them are still owned. The user
// does not pay unless a test's own call to setPaid says so.
package com.android.vending.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    private static final Map<String, SkuDetails> products = loadProducts();
    private static final List<Purchase> granted = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean paid = false;

    private PlayStore() {
    }

    /** For tests only: whether the user pays for the purchases that follow. */
    public static void setPaid(boolean paid) {
        PlayStore.paid = paid;
    }

    /** The listed details of sku, or null when the store doesn't list it. */
    public static SkuDetails getSkuDetails(String sku) {
        return products.get(sku);
    }

    /** Grants a purchase of sku when the user pays, else returns null. */
    public static Purchase pay(String sku) {
        if (!paid) {
            return null;
        }
        Purchase purchase = new Purchase("GPA." + (1000 + granted.size()), UUID.randomUUID().toString(), List.of(sku));
        granted.add(purchase);
        owned.add(purchase);
        return purchase;
    }

    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    public static boolean owns(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    /** Consumes the owned purchase with this token; false when none is owned. */
    public static boolean consume(String purchaseToken) {
        return owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    /** Whether the store granted this very order, as the order-verification server checks it. */
    public static boolean isGranted(Purchase purchase) {
        for (Purchase grant : granted) {
            if (grant.getOrderId().equals(purchase.getOrderId())
                    && grant.getPurchaseToken().equals(purchase.getPurchaseToken())
                    && grant.getSkus().equals(purchase.getSkus())) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, SkuDetails> loadProducts() {
        Map<String, SkuDetails> products = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PlayStore.class.getResourceAsStream("/play-store-products.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                products.put(f[0], new SkuDetails(f[0], f[1], f[2], f[3], Long.parseLong(f[4])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return products;
    }
}
