/*
 * Shows a sign-up form with email, password and confirmation fields and registers a new user
 * through the shared REST client. onAttach requires the host activity to implement
 * SnackBarListener, and every validation error is routed through it. onCreateView binds the views,
 * casts the host to MainActivity and wires the submit button to this fragment. A click on that
 * button runs createNewUser, which checks the fields in a fixed order and only then starts the
 * host's spinner and sends the request.
 */
package oea.fragcamintent;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;

public class SignUpFragment extends Fragment implements View.OnClickListener {


    private final String LOG_TAG = "SignUpFragment";
    CutPicRestClientUsage apiClient;

    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirm;
    private Button btnSignUp;

    SnackBarListener snackbarCallback;
    MainActivity hostActivity; // ref to the host activity

    // container activity must implement this interface
    public interface SnackBarListener {
        /**
         * Receives the user-facing error text; within this fragment only pushErrorMsg calls it.
         */
        public void showSnackBar(String message);    }

    // must override onAttach method to make sure the activity has implemented the SnackBarListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            snackbarCallback = (SnackBarListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description, so a host without SnackBarListener fails
            // at attach time rather than on the first validation error.
            throw new ClassCastException(activity.toString() + " must implement SnackBarListener");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Inside onCreateView for SelectLoginFragment");

        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        // get the host activity's refererence
        hostActivity = (MainActivity) getActivity();

        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etConfirm = (EditText) view.findViewById(R.id.etConfirm);

        btnSignUp = (Button) view.findViewById(R.id.btnSignUpSubmit);

        apiClient = CutPicRestClientUsage.getInstance(getActivity()); // api call reference

        // The font is loaded from assets each time the view is created, and here it is applied
        // only to the submit button.
        Typeface appFont = Typeface.createFromAsset(getActivity().getAssets(), "accidental_pres_font.ttf");
        btnSignUp.setTypeface(appFont);
        btnSignUp.setOnClickListener(this);
        return view;
    }

    private void pushErrorMsg(String msg){
        snackbarCallback.showSnackBar(msg);
    }

    @Override
    public void onClick(View v) {

        // switch by ID
        if (v.getId() == R.id.btnSignUpSubmit) {
            Log.d(LOG_TAG, "btnSignUpSubmit detected");
            createNewUser();
        }

    }


    private void createNewUser(){
        Log.d(LOG_TAG, "inside createNewUSer");
        String inputEmail = etEmail.getText().toString();
        String inputPass = etPassword.getText().toString();
        String inputConfirm = etConfirm.getText().toString();

        // error checking - check for empty fields, password validity rules
        if (!inputEmail.isEmpty() && !inputPass.isEmpty() && !inputConfirm.isEmpty()) {

            // require a strong password
            if ( inputPass.length() < 6 ) {
                // Length is checked before the match, so a short mismatched pair reports only this
                // error; for example "abc12" has 5 characters and lands here whatever the
                // confirmation holds.
                pushErrorMsg(getResources().getString(R.string.alertPasswordLength));

                // passwords dont match
            } else if ( !inputConfirm.contentEquals(inputPass) ) {
                // Reached only for passwords of six or more characters; for example "secret1"
                // against a confirmation of "secret2" fails here.
                pushErrorMsg(getResources().getString(R.string.alertPasswordMatch));

                // input is valid!
            } else {
                // The spinner starts only once all three checks have passed.
                hostActivity.startSpinner();
                try {
                    apiClient.createNewUser(inputEmail, inputPass, getActivity().getBaseContext());
                    Log.d(LOG_TAG, "new user creation completed");

                }
                catch (JSONException e) {
                    // A JSONException is only logged here; no snackbar message is shown for it.
                    Log.d(LOG_TAG, "Error parsing JSON off of request: " + e.getMessage());
                }
            }

        } else {
            // Any blank field, the confirmation included, gets this message before the length or
            // match checks run.
            pushErrorMsg(getResources().getString(R.string.alertBlankFields));
        }
    }
}
