// Stand-in for Google Play Billing, which no registry here serves: a store that takes no payment.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    /**
     * Type ignored, unlike Play Billing.
     */
    public QueryPurchasesParams setProductType(String productType) {
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
