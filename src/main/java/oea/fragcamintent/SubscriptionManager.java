package oea.fragcamintent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import oea.fragcamintent.util.IabHelper;
import oea.fragcamintent.util.IabResult;
import oea.fragcamintent.util.Inventory;
import oea.fragcamintent.util.Purchase;

import org.json.JSONException;

public class SubscriptionManager {

    public enum SubscriptionType {
        FREE, MONTH, ANNUAL;    }

    private static SubscriptionManager ref;

    private static String TAG = "SubscriptionManager";
    private Context parentContext; // store a ref to the parent
    private SubscriptionType appLicense;
    private ImageActivity hostActivity;
    CutPicRestClientUsage apiUsage;


    // testing uses
    private static int trialUses = 3;


    // Broadcast Intent keys
    public static final String BROADCAST_SUB_TYPE = "subscription_type";
    public static final String INTENT_ACTION_CHECK_LICENSE = "check_license";
    public static final String INTENT_ACTION_POST_PURCHASE = "post_purchase_verify";
    public static final String INTENT_ACTION_SUB_ID = "subscription_id";


    //Purchase flow references
    /// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 40003;

    // SKUs for our products
    static final String SUB_SKU_MONTH = "cutpic.month.subscription";
    static final String SUB_SKU_ANNUAL = "cutpic.annual.subscription";

    // request code for exports
    public static final int RC_EXPORT = 40005;


    // holder for subscription identifier tag;
    // used for both development payload and the remote subscription ID check server-side
    private String checkID = "";

    // holder variable to determine a returned purchase's type
    private SubscriptionType verifySubType = null;



    public static final String SUB_FREE_TEXT = "FREE";
    public static final String SUB_MONTH_TEXT = "MONTH";
    public static final String SUB_ANNUAL_TEXT = "ANNUAL";



    // The helper object
    IabHelper mHelper;

    // billing public key
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


    // private c'tor
    private SubscriptionManager(Context context) {
        parentContext = context;

        // rest client reference
        apiUsage = CutPicRestClientUsage.getInstance(context);

        // preset the user's header info for later use with rest calls
        apiUsage.setClientAuth(context);

        mHelper = new IabHelper(context, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }


    public static SubscriptionManager getInstance(Context ctx) {
        Log.d(TAG, "Creating sub manager instance");

        // maintain singleton instance
        if (ref == null) {
            ref = new SubscriptionManager(ctx);
        }
        return ref;
    }


    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Inside custom onQueryInventoryFinished");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Do we have the monthly subscription?
            Purchase subscribedMonthly = inventory.getPurchase(SUB_SKU_MONTH);

            // Do we have the annual subscription?
            Purchase subscribedAnnually = inventory.getPurchase(SUB_SKU_ANNUAL);


            if ((subscribedAnnually == null) && (subscribedMonthly == null)) {
                Log.d(TAG, "---- Query contained no subscription keys ");
                appLicense = SubscriptionType.FREE;
                apiUsage.checkFreeUsage(parentContext);

            } else {
                Log.d(TAG, "sub objects not null - checking");

                if (subscribedMonthly != null) {
                    Log.d(TAG, "subscribedMonthly != null - contains data");
                    verifySubType = SubscriptionType.MONTH;
                    primeVerifyDeveloperPayload(subscribedMonthly.getDeveloperPayload());

                } else {
                    Log.d(TAG, "subscribedAnnually != null - contains data");
                    verifySubType = SubscriptionType.ANNUAL;
                    primeVerifyDeveloperPayload(subscribedAnnually.getDeveloperPayload());
                }
            }
        }
    };



    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                AlertUtils.purchaseFailedAlert(hostActivity);
                Log.d(TAG, "Error purchasing: " + result);
                return;
            } else {
                primeVerifyDeveloperPayload(purchase.getDeveloperPayload());
                return;
            }
        }
    };




    public boolean isSubscribed() {
        return (getSubscriptionType() != SubscriptionType.FREE);
    }

    public SubscriptionType getSubscriptionType() {
        return this.appLicense;
    }

    public SubscriptionType getVerifySubType() {
        return this.verifySubType;
    }



    /** Verifies the developer payload of a purchase. */
    void verifyDeveloperPayload(Boolean isValid, String broadcastState) {

        Log.d(TAG, "inside verifyDeveloperPayload");
        Log.d(TAG, "contents of setCheckId: " + checkID);

        // POST_PURCHASE
        if (broadcastState == INTENT_ACTION_POST_PURCHASE) {

            if (isValid) {
                Log.d(TAG, "sub id is valid, hit subscription validation endpoint");
                AlertUtils.purchaseSuccessAlert(hostActivity);

            } else {
                Log.d(TAG, "Error purchasing. Subscription verification failed.");
                AlertUtils.purchaseFailedAlert(hostActivity);
            }

            // SPLASH CHECK LICENSE
        } else if (broadcastState == INTENT_ACTION_CHECK_LICENSE) {

            Log.d(TAG, "state: check license at start");

            // variable is valid only if in possession of a LIVE subscription ID
            if (isValid) {

                // set license to calling sub type
                Log.d(TAG, "valid live subscription ID, setting to license var");

                // determine type and set down
                appLicense = ((this.verifySubType == SubscriptionType.MONTH) ? SubscriptionType.MONTH : SubscriptionType.ANNUAL);

                // print resultz
                if (this.appLicense == SubscriptionType.MONTH) {
                    Log.d(TAG, " monthly subscription");
                } else {
                    Log.d(TAG, "annual subscription");
                }

            // passed subscription id is inactive / DEAD
            } else {

                // give error output
                Log.d(TAG, "Subscription verification failed.");

            }
        }
    }


    // enabler - monthly
    public void subscribeMonthly(Activity host) {

        // typecast the activity to calling activity
        this.hostActivity = (ImageActivity) host;

        Log.d(TAG, "subscribeMonthly() fired");
        Log.d(TAG, "test of license retrival fns");


        // check first if they're already sub'd
        if (this.isSubscribed()) {
            Log.d(TAG, "already bought a subscription, exit out of purchase flow");
            AlertUtils.purchasedAlreadyAlert(hostActivity);

        } else {
            // free user with 3 monthly uses - still can buy
            Log.d(TAG, "debug print license type:");
            if (getSubscriptionType() == SubscriptionType.FREE) {
                Log.d(TAG, "3-free monthly license");
            }

            // check if subscriptions supported on phone
            if (!mHelper.subscriptionsSupported()) {
                Log.d(TAG, "Subscriptions not supported on your device yet");

            } else {

                Log.d(TAG, "sending sub create request");
                // request a new subscription id from the server
                try {
                    apiUsage.createSubscription(parentContext, SubscriptionType.MONTH);

                } catch( JSONException j){

                    // error output
                    Log.d(TAG, "error parsing JSON Object");
                }
            }
        }
    }


    // enabler - annually
    public void subscribeAnnually(Activity host) {

        // typecast the activity to calling activity
        this.hostActivity = (ImageActivity) host;

        Log.d(TAG, "subscribeMonthly() fired");

        // check first if they're already sub'd
        if (this.isSubscribed()) {
            Log.d(TAG, "already bought a subscription, exit out of purchase flow");
            AlertUtils.purchasedAlreadyAlert(hostActivity);

        } else {
            // check if subscriptions supported on phone
            if (!mHelper.subscriptionsSupported()) {
                Log.d(TAG, "Subscriptions not supported on your device yet");

            } else {
                // request a new subscription id from the server
                try {
                    apiUsage.createSubscription(parentContext, SubscriptionType.ANNUAL);

                } catch (JSONException j) {

                    Log.d(TAG, "error parsing JSON Object");
                }
            }
        }
    }


    // launch MONTHLY purchase workflow
    public void  launchMonthlyPurchaseFlow(String subID, Activity activity){
        Log.d(TAG, "Launching purchase flow for monthly subscription");

        // setup the purchase flow, include developer payload w/
        // newly received monthly sub ID
        mHelper.launchPurchaseFlow(activity, SUB_SKU_MONTH, "subs",
                RC_REQUEST, mPurchaseFinishedListener, subID);
    }

    // launch ANNUAL purchase workflow
    public void launchAnnualPurchaseFlow(String subID, Activity activity){
        Log.d(TAG, "Launching purchase flow for annual subscription");

        // setup the purchase flow, include developer payload w/
        // newly received annual sub ID
        mHelper.launchPurchaseFlow(activity, SUB_SKU_ANNUAL, "subs",
                RC_REQUEST, mPurchaseFinishedListener, subID);
    }



    // store the id currently being verified
    private void setCheckId(String newId){
        Log.d(TAG, "Inside steCheckId");
        this.checkID = newId;
        Log.d(TAG, "set tmp holder to: " + newId);
    }


    // Called for returned purchase subscription IDs;
    // hands the payload over to the server-side check
    private void primeVerifyDeveloperPayload(String payload){
        Log.d(TAG, "Inside primeVerifyDeveloperPayload");
        Log.d(TAG, "payload: " + payload);

        setCheckId(payload);

        // ask the server to verify the id
        apiUsage.verifyPurchaseId(parentContext, payload);
    }

    public void resetVerifySubType(){
        Log.d(TAG, "resetting verifySubType to null");
        this.verifySubType = null;

    }



    public void setTrialUses(int uses){
        Log.d(TAG, "setting trial uses");
        Log.d(TAG, "current uses: " + uses);
        this.trialUses = uses;
        Log.d(TAG, "updated uses: " + uses);
    }

    public int getTrialUses() {
        Log.d(TAG, "setting trial uses");
        return trialUses;
    }

}
