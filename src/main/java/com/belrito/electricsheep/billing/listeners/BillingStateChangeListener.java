/*
 * Handles in-app billing callbacks. It records whether setup succeeded and sends a finished
 * purchase of the first market item on to be consumed. After a successful consume it adds the
 * first item's sheep count to the credits and wakes a thread waiting on the application's client
 * object. consumeItem passes this object as the listener, so onConsumeFinished completes the chain
 * that onIabPurchaseFinished starts.
 */
package com.belrito.electricsheep.billing.listeners;

import com.belrito.electricsheep.Const;
import com.belrito.electricsheep.ElectricSheepApplication;
import com.belrito.electricsheep.billing.IabHelper;
import com.belrito.electricsheep.billing.IabResult;
import com.belrito.electricsheep.billing.Purchase;

public class BillingStateChangeListener implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {

    private IabHelper mHelper = null;
    private boolean mMarketAvailable = false;

    public BillingStateChangeListener(IabHelper helperInstance) {
        mHelper = helperInstance;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        if (!result.isSuccess()) {
            mMarketAvailable = false;
            return;
        }

        mMarketAvailable = true;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {

        // Failed results and null purchases are dropped, so nothing gets consumed.
        if (result.isFailure() || info == null)
            return;

        String smallPurchaseIdentifier = Const.MARKET_ITEMS[0].sku;

        // Only the SKU of the first entry in MARKET_ITEMS is consumed here; this method leaves
        // purchases of any other SKU unconsumed.
        if (info.getSku().equals(smallPurchaseIdentifier))
            consumeItem(info);
    }

    public void consumeItem(Purchase info) {
        mHelper.consumeAsync(info, this);
    }

    @Override
    public void onConsumeFinished(Purchase info, IabResult result) {

        if (mHelper == null) {
            return;
        }

        if (result.isSuccess()) {
            ElectricSheepApplication.sheepCredits.addSheepCredits(Const.MARKET_ITEMS[0].sheepCount);

            // notify() must hold the monitor of client, or it throws IllegalMonitorStateException;
            // it wakes one thread blocked in client.wait().
            synchronized (ElectricSheepApplication.client) {
                ElectricSheepApplication.client.notify();
            }
        }
    }

    public boolean isMarketAvailable() {
        return mMarketAvailable;
    }
}
