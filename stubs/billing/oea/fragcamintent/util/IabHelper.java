/*
 * STAND-IN for the app store's in-app billing helper, which is not rebuilt here. It holds only the
 * members SubscriptionManager calls and answers unpaid: setup succeeds, the inventory holds no
 * purchase, subscriptions are supported and every purchase flow fails. Only a test's own call to
 * setTestPurchase makes it hold and return a purchase.
 */
package oea.fragcamintent.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    static final String TAG = "IabHelper (stand-in)";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // set by a test's own call only; null means unpaid
    private static Purchase testPurchase;

    boolean debugLogging;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the purchase the stand-in then holds and returns, or null for unpaid. */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    // Setup and inventory answer later on the main thread, as the billing service does.
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("setup");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        logDebug("query inventory");
        final Inventory inventory = new Inventory(testPurchase);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("purchase flow for " + sku + " (" + itemType + "), payload " + extraData);
        if (testPurchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not made."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, extraData));
        }
    }

    void logDebug(String msg) {
        if (debugLogging) Log.d(TAG, msg);
    }
}
