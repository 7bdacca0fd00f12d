// Stand-in for Google Play Billing, which no registry here serves: a store that takes no payment.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    // The purchases owned and not yet consumed: none, unless a test puts one here.
    public final List<Purchase> owned = new ArrayList<>();
    public BillingClientStateListener stateListener;
    private PurchasesUpdatedListener listener;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        // Setup is reported at once on the calling thread, unlike Play Billing, which connects to
        // the Play service and calls back later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return stateListener != null;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // Answers synchronously from owned, unlike Play Billing's asynchronous query.
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    // No payment is taken: every flow comes back cancelled.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        responseListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
