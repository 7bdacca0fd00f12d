// Stand-in for Google Play Billing, which no registry here serves: a store that takes no payment.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String originalJson;
    private final JSONObject json;

    /**
     * The signature is dropped, unlike Play Billing's Purchase, which keeps it for getSignature.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(List.of(json.optString("productId")));
    }
}
