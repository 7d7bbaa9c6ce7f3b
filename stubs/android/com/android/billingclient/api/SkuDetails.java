// Stand-in for Google Play Billing 4.x (not served here): a product offered for sale.
package com.android.billingclient.api;

public final class SkuDetails {
    final String sku;

    /**
     * Holds only the SKU, with no price or title as the library's has.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }
}
