/*
 * Robolectric tests that start ImageActivity for a newly registered user, wait on the
 * SubscriptionManager singleton, and buy through the fragment opened from drawer item 3.
 * IabHelper.setTestPurchase decides whether billing holds a purchase: without one every purchase
 * flow fails. With one, the flow returns a purchase carrying the payload the app passed in. The
 * server's verify_subscription always answers false, so no test ever reaches a paid subscription
 * type.
 */
package oea.fragcamintent;

import static oea.fragcamintent.AppTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oea.fragcamintent.util.IabHelper;
import oea.fragcamintent.util.Purchase;

/**
 * Subscribing and the licence and trial check at start, through ImageActivity and SubscribeFragment,
 * with the billing stand-in answering unpaid unless the test itself sets a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @Before
    public void setUp() throws Exception {
        resetApp();
    }

    void buy(ImageActivity activity, int buttonId) throws Exception {
        // Drawer item 3 opens the fragment that holds the buy buttons; currentFragment returns it,
        // so the click finds the button there.
        clickDrawerItem(activity, 3);
        currentFragment(activity).getView().findViewById(buttonId).performClick();
    }

    @Test
    public void startWithoutPurchaseIsFreeWithTheServersTrialCount() throws Exception {
        String email = newEmail();
        String token = logInNewUser(org.robolectric.RuntimeEnvironment.getApplication(), email);
        // Two update_trial calls take the server's count for this email from 0 to 2, which the app
        // must then read at start.
        call("GET", "update_trial/", token, null);
        call("GET", "update_trial/", token, null);
        ImageActivity activity = startImageActivity(email);
        SubscriptionManager subManager = SubscriptionManager.getInstance(activity);
        waitFor("trial count", () -> subManager.getTrialUses() == 2);
        assertEquals(SubscriptionManager.SubscriptionType.FREE, subManager.getSubscriptionType());
        assertFalse(subManager.isSubscribed());
    }

    @Test
    public void unpaidMonthlyAndAnnualPurchasesShowThePurchaseFailedAlert() throws Exception {
        ImageActivity activity = startImageActivity(newEmail());
        SubscriptionManager subManager = SubscriptionManager.getInstance(activity);
        // Waits until the start-time licence check has set a type before any purchase is
        // attempted.
        waitFor("licence", () -> subManager.getSubscriptionType() != null);
        String failed = activity.getString(R.string.alertPurchaseFailed);

        buy(activity, R.id.btnBuyMonthly);
        waitFor("purchase failed alert", () -> failed.equals(alertMessage()));
        // Closes the first alert before the annual purchase, so the second wait checks the alert
        // that purchase raises.
        clickAlertButton(android.app.AlertDialog.BUTTON_POSITIVE);

        buy(activity, R.id.btnBuyAnnual);
        waitFor("purchase failed alert", () -> failed.equals(alertMessage()));
        assertFalse(subManager.isSubscribed());
    }

    @Test
    public void aPurchaseIsVerifiedWithTheServerAfterBuying() throws Exception {
        ImageActivity activity = startImageActivity(newEmail());
        SubscriptionManager subManager = SubscriptionManager.getInstance(activity);
        waitFor("licence", () -> subManager.getSubscriptionType() != null);
        // Set after start, so the inventory read at start was empty and only the purchase flow
        // returns this purchase.
        IabHelper.setTestPurchase(new Purchase(SubscriptionManager.SUB_SKU_ANNUAL, "made by the test"));

        buy(activity, R.id.btnBuyAnnual);
        String failed = activity.getString(R.string.alertPurchaseFailed);
        waitFor("the server's answer to the post-purchase check", () -> failed.equals(alertMessage()));
        // the payload checked is the subscription id the server handed out
        String checked = (String) getField(subManager, "checkID");
        // A 36-character string of hex digits and hyphens is the form of the random UUID that
        // subscription_data returns, so the payload came from the server and not from the test's
        // purchase.
        assertTrue(checked, checked.matches("[0-9a-f-]{36}"));
        assertEquals(SubscriptionManager.SubscriptionType.FREE, subManager.getSubscriptionType());
    }

    @Test
    public void aHeldPurchaseIsCheckedAtStartAndCountsAsAlreadyBought() throws Exception {
        // Set before start, so the inventory read at start already holds a monthly purchase with
        // payload "held-id".
        IabHelper.setTestPurchase(new Purchase(SubscriptionManager.SUB_SKU_MONTH, "held-id"));
        ImageActivity activity = startImageActivity(newEmail());
        SubscriptionManager subManager = SubscriptionManager.getInstance(activity);
        // The wait ends only once checkID holds the held purchase's payload and getVerifySubType
        // is null.
        waitFor("licence check", () -> "held-id".equals(readCheckId(subManager)) && subManager.getVerifySubType() == null);
        // the server refuses the licence, so it never becomes a paid one
        assertNotEquals(SubscriptionManager.SubscriptionType.MONTH, subManager.getSubscriptionType());

        buy(activity, R.id.btnBuyMonthly);
        // Read without waiting, so the already-bought alert must appear from the click itself.
        assertEquals(activity.getString(R.string.alertPurchasedAlready), alertMessage());
    }

    /**
     * Wraps getField's checked exception in an AssertionError, so it can be called inside the
     * waitFor lambda.
     */
    static String readCheckId(SubscriptionManager subManager) {
        try {
            return (String) getField(subManager, "checkID");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
