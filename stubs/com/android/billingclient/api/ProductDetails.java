// Stand-in for Google Play Billing, which no registry here serves: a store that takes no payment.
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
