// Stand-in for Google Play Billing's listener of the same name (not served by the registries here).
package com.android.billingclient.api;

/** Hears when the connection to the store is set up or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
