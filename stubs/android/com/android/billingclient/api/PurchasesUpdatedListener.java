// Stand-in for Google Play Billing's listener of the same name (not served by the registries here).
package com.android.billingclient.api;

import java.util.List;

/** Hears the outcome of a purchase flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
