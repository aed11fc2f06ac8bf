// Stand-in for Google Play Billing's listener of the same name (not served by the registries here).
package com.android.billingclient.api;

import java.util.List;

/** Hears the answer to a product details query. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
