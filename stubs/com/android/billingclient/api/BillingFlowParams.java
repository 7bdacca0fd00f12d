// Stand-in for Google Play Billing, which no registry here serves: a store that takes no payment.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    /**
     * Drops the list, unlike Play Billing's builder, which keeps it.
     */
    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    public static class ProductDetailsParams {
        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }
}
