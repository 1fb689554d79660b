/*
 * Robolectric tests that build MainActivity, type into the EditTexts of its log-in and sign-up
 * fragments, click their submit buttons and then wait for the visible outcome. That outcome is the
 * snackbar text, whether the progress bar still shows, whether SharedPrefsManager now holds
 * credentials, and whether the activity finished and started ImageActivity. Every helper reads the
 * activity field, so each test must call start() first. Users a test needs already registered are
 * created with call before start, outside the app's own forms.
 */
package oea.fragcamintent;

import static oea.fragcamintent.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

/** Start, log in and sign up, through the forms as a user fills them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start(); form, fill, submit and every assert helper read it, so they fail with a
     * NullPointerException if start() has not run.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins from the state resetApp leaves rather than
        // from what an earlier test stored.
        resetApp();
    }

    MainActivity start() {
        // Robolectric's setup() takes the activity through create, start, resume and visible, so
        // the fragments' views exist and can be shown when the test reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    View form(int fragmentId) {
        // A fragment id missing from the layout gives null here and a NullPointerException on
        // getView.
        return activity.getFragmentManager().findFragmentById(fragmentId).getView();
    }

    /**
     * The cast throws ClassCastException if fieldId names a view that is not an EditText.
     */
    void fill(int fragmentId, int fieldId, String text) {
        ((EditText) form(fragmentId).findViewById(fieldId)).setText(text);
    }

    void submit(int fragmentId, int buttonId) {
        // performClick runs the button's click listener at once on the test thread.
        form(fragmentId).findViewById(buttonId).performClick();
    }

    /** Fills in the log in form and sends it; the spinner shows while the server answers. */
    void logIn(String email, String password) {
        fill(R.id.loginFragment, R.id.etEmail, email);
        fill(R.id.loginFragment, R.id.etPassword, password);
        submit(R.id.loginFragment, R.id.btnLogInSubmit);
        // Checked straight after the click, before any wait, so the click handler itself must show
        // the spinner.
        assertTrue(activity.findViewById(R.id.progressBarMain).isShown());
    }

    /** Fills in the sign up form with password secret1 and sends it. */
    void signUp(String email) {
        fill(R.id.signUpFragment, R.id.etEmail, email);
        fill(R.id.signUpFragment, R.id.etPassword, "secret1");
        fill(R.id.signUpFragment, R.id.etConfirm, "secret1");
        submit(R.id.signUpFragment, R.id.btnSignUpSubmit);
    }

    void assertLogInRefused() throws InterruptedException {
        // The spinner hiding marks the server's answer as handled; only then are the snackbar and
        // stored credentials meaningful.
        waitFor("the server's answer", () -> !activity.findViewById(R.id.progressBarMain).isShown());
        assertSnackbar(R.string.errorBadCreds);
        assertFalse(SharedPrefsManager.getInstance(activity).hasAuthCreds());
        // Not finishing means the app stayed on the forms instead of moving on to ImageActivity.
        assertFalse(activity.isFinishing());
    }

    void assertSnackbar(int stringId) throws InterruptedException {
        String expected = activity.getString(stringId);
        waitFor("snackbar " + expected, () -> expected.equals(snackbarText(activity)));
    }

    void assertImageActivityStarted() throws InterruptedException {
        // Finishing is taken as the sign of the hand-over. Robolectric's getNextStartedActivity
        // then takes the queued intent off the queue, and it is null if nothing was started.
        waitFor("ImageActivity", () -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithoutCredentialsShowsTheForms() {
        start();
        assertFalse(activity.isFinishing());
        // Null means startActivity was never called.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(form(R.id.titleFragment).findViewById(R.id.tvMainTitle));
        // isShown is true only if the button and all its ancestors are visible and attached.
        assertTrue(form(R.id.loginFragment).findViewById(R.id.btnLogInSubmit).isShown());
        assertNotNull(form(R.id.signUpFragment).findViewById(R.id.btnSignUpSubmit));
    }

    @Test
    public void startWithStoredCredentialsGoesOnToImageActivity() throws Exception {
        // Credentials are stored on the application context before the activity exists, so
        // MainActivity finds them during setup.
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.setAuthToken("token");
        prefs.setUserEmail("stored@example.com");
        start();
        assertImageActivityStarted();
    }

    @Test
    public void logInWithAnEmptyFieldSendsNothing() throws Exception {
        start();
        fill(R.id.loginFragment, R.id.etEmail, "someone@example.com");
        // The password is left empty, so validation must refuse before any request is sent.
        submit(R.id.loginFragment, R.id.btnLogInSubmit);
        assertSnackbar(R.string.alertBlankFields);
        // No spinner and no credentials show that nothing went to the server.
        assertFalse(activity.findViewById(R.id.progressBarMain).isShown());
        assertFalse(SharedPrefsManager.getInstance(activity).hasAuthCreds());
    }

    @Test
    public void logInWithBadCredentialsShowsErrorBadCreds() throws Exception {
        String email = newEmail();
        // Registers the user directly with a form-encoded body, so the only wrong part of the
        // log-in below is the password.
        call("POST", "create_user/", null, "email=" + email + "&password=secret1");
        start();
        logIn(email, "wrong-password");
        assertLogInRefused();

        // an email the server doesn't know
        logIn(newEmail(), "secret1");
        assertLogInRefused();
    }

    @Test
    public void logInStoresTheCredentialsAndTheDrawerShowsTheEmail() throws Exception {
        String email = newEmail();
        call("POST", "create_user/", null, "email=" + email + "&password=secret1");
        start();
        logIn(email, "secret1");
        assertImageActivityStarted();

        SharedPrefsManager prefs = SharedPrefsManager.getInstance(activity);
        assertEquals(email, prefs.getUserEmail());
        // the stored token is one the server takes
        assertTrue(call("GET", "trial_use/", prefs.getAuthToken(), null).has("trial_uses"));

        // A fresh ImageActivity must take the stored email into the drawer's userName view.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class).setup().get();
        assertEquals(email, ((TextView) image.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void signUpValidatesEachField() throws Exception {
        start();
        fill(R.id.signUpFragment, R.id.etEmail, newEmail());
        fill(R.id.signUpFragment, R.id.etPassword, "secret1");
        // The confirm field is still empty, so this gives the blank-fields alert.
        submit(R.id.signUpFragment, R.id.btnSignUpSubmit);
        assertSnackbar(R.string.alertBlankFields);

        // The password is "short", 5 characters, which is refused for length. "secret1", 7
        // characters, gets past that check in the next step.
        fill(R.id.signUpFragment, R.id.etPassword, "short");
        fill(R.id.signUpFragment, R.id.etConfirm, "short");
        submit(R.id.signUpFragment, R.id.btnSignUpSubmit);
        assertSnackbar(R.string.alertPasswordLength);

        fill(R.id.signUpFragment, R.id.etPassword, "secret1");
        fill(R.id.signUpFragment, R.id.etConfirm, "secret2");
        submit(R.id.signUpFragment, R.id.btnSignUpSubmit);
        assertSnackbar(R.string.alertPasswordMatch);
        // None of the three refused attempts started a request.
        assertFalse(activity.findViewById(R.id.progressBarMain).isShown());
    }

    @Test
    public void signUpCreatesTheUserAndOpensImageActivity() throws Exception {
        String email = newEmail();
        start();
        signUp(email);
        assertImageActivityStarted();
        assertEquals(email, SharedPrefsManager.getInstance(activity).getUserEmail());
        // the user now exists on the server with that password
        assertTrue(call("POST", "get_auth_token/", null, "email=" + email + "&password=secret1").has("token"));
    }

    @Test
    public void logInAnsweredWithAnErrorAndNoJsonShowsTheError() throws Exception {
        start();
        // a gateway before the server answers 502 with no body
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            // A length of -1 sends the 502 status with no response body.
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        gateway.start();
        try {
            // The client is a static field, so get(null) reads it. setProxy then routes the app's
            // requests through the gateway, which answers 502 to every one.
            Field client = CutPicRestClient.class.getDeclaredField("client");
            client.setAccessible(true);
            ((AsyncHttpClient) client.get(null)).setProxy("127.0.0.1", gateway.getAddress().getPort());
            logIn(newEmail(), "secret1");
            waitFor("the error", () -> !activity.findViewById(R.id.progressBarMain).isShown());
            // "Bad Gateway" is the reason phrase of status 502. With no JSON to read, the app
            // shows that phrase.
            assertEquals("Bad Gateway", snackbarText(activity));
        } finally {
            // Stops the gateway in finally, so it is shut down even when an assertion fails.
            gateway.stop(0);
        }
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersRefusal() throws Exception {
        String email = newEmail();
        call("POST", "create_user/", null, "email=" + email + "&password=secret1");
        start();
        signUp(email);
        waitFor("the server's answer", () -> !activity.findViewById(R.id.progressBarMain).isShown());
        // The server's createUser refuses a duplicate email with this message inside a JSON list,
        // and the app passes it on to the snackbar.
        assertTrue(snackbarText(activity).contains("user with this email already exists."));
        assertFalse(SharedPrefsManager.getInstance(activity).hasAuthCreds());
        assertFalse(activity.isFinishing());
    }
}
