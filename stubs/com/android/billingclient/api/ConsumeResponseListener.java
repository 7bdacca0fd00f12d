// Stand-in for Google Play Billing, which no registry here serves: a store that takes no payment.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
