/*
 * Checks what taps on ImageActivity's navigation drawer and options menu do for a freshly
 * logged-in user with no image. It covers the confirm and decline paths of the log out item, the
 * choose-image alert that blocks Select Area and Touch Up, and plain fragment switches. Each test
 * starts from resetApp and a new user, so stored credentials and fragments never carry over.
 */
package oea.fragcamintent;

import static oea.fragcamintent.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ImageActivity's drawer and menu, and the alerts of AlertUtils they show, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    ImageActivity activity;
    String email;

    @Before
    public void setUp() throws Exception {
        resetApp();
        email = newEmail();
        activity = startImageActivity(email);
    }

    @Test
    public void logOutConfirmedClearsTheCredentialsAndStartsMainActivity() {
        // Position 4 is Log out. Yes runs logoutUser, which must clear the credentials, start
        // MainActivity and finish this activity.
        clickDrawerItem(activity, 4);
        assertEquals(activity.getString(R.string.alertLogout), alertMessage());
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);

        assertFalse(SharedPrefsManager.getInstance(activity).hasAuthCreds());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logOutDeclinedKeepsTheUserLoggedIn() {
        clickDrawerItem(activity, 4);
        // No has a null listener, so the dialog only closes.
        clickAlertButton(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(SharedPrefsManager.getInstance(activity).hasAuthCreds());
        assertEquals(email, SharedPrefsManager.getInstance(activity).getUserEmail());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void selectAreaAndTouchUpWithoutAnImageShowTheChooseImageAlert() {
        assertTrue(currentFragment(activity) instanceof GetImageFragment);
        clickDrawerItem(activity, 1);
        assertEquals(activity.getString(R.string.alertChooseImage), alertMessage());
        assertTrue(currentFragment(activity) instanceof GetImageFragment);
        // Closing this alert means the next check can pass only if the Touch Up tap opens a new
        // one.
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);

        clickDrawerItem(activity, 2);
        assertEquals(activity.getString(R.string.alertChooseImage), alertMessage());
        assertTrue(currentFragment(activity) instanceof GetImageFragment);
    }

    @Test
    public void drawerOpensSubscribeAndGetImageAndTheSettingsItemIsConsumed() {
        clickDrawerItem(activity, 3);
        assertTrue(currentFragment(activity) instanceof SubscribeFragment);
        assertEquals("Subscribe", activity.getSupportActionBar().getTitle());
        clickDrawerItem(activity, 0);
        assertTrue(currentFragment(activity) instanceof GetImageFragment);

        // clickMenuItem returns true when the activity handles the item; the settings item is
        // consumed without changing the fragment.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertTrue(currentFragment(activity) instanceof GetImageFragment);
    }
}
