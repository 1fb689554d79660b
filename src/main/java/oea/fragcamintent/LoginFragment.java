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

/**
 * The login form. The host must be a MainActivity that also implements SnackBarListener.
 */
public class LoginFragment extends Fragment implements View.OnClickListener
{

    private EditText etEmail;
    private EditText etPassword;
    private Button btnLogInSubmit;
    private final String LOG_TAG = "LoginFragment";

    CutPicRestClientUsage apiClient;
    SharedPrefsManager sharedPrefsManager;

    // Host Activity Member for callbacks
    MainActivity hostActivity;

    /**
     * Inner interface listener for Snackbarr callback to MainActivity
     */
    public interface SnackBarListener
    {
        void showSnackBar(String msg);
    }


    // Reference to Snackbar listener
    SnackBarListener snackbarCallback;

    /**
     *
     * Attach SnackBarListener Object to LoginFragment (this)
     * @param activity host activity, must implement SnackBarListener
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The cast is done at attach time so a host without the listener fails immediately
            // with a clear message, not at the first error shown.
            snackbarCallback = (SnackBarListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement SnackBarListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "Inside onCreateView");

        View rootView=inflater.inflate(R.layout.fragment_login, container, false);
        btnLogInSubmit = (Button)rootView.findViewById(R.id.btnLogInSubmit);
        etEmail = (EditText)rootView.findViewById(R.id.etEmail);
        etPassword = (EditText)rootView.findViewById(R.id.etPassword);
        // This cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        hostActivity = (MainActivity)getActivity(); // assign MainActivity as Host Activity

        // Service References
        apiClient = CutPicRestClientUsage.getInstance(getActivity()); // helper class to make RestClient calls
        sharedPrefsManager = SharedPrefsManager.getInstance(getActivity());

        // Set custom font
        Typeface appFont = Typeface.createFromAsset(getActivity().getAssets(), "accidental_pres_font.ttf");
        btnLogInSubmit.setTypeface(appFont);

        // Attach button listener
        btnLogInSubmit.setOnClickListener(this);

        return rootView;
    }

    /**
     * Use Snackbar helper to push error messages to users
     * @param msg message to show
     */
    private void pushErrorMsg(String msg)
    {
        snackbarCallback.showSnackBar(msg);
    }

    @Override
    public void onClick(View view)
    {
        // Hit the logins button
        if (view.getId() == R.id.btnLogInSubmit)
        {
            getAuthToken();
        }


    }

    /**
     * Retrieve auth_token via login email and password
     */
    public void getAuthToken() {

        Log.d(LOG_TAG, "inside getAuthToken");

        // fetch email and password
        String inputEmail = etEmail.getText().toString();
        String inputPass = etPassword.getText().toString();

        Log.d(LOG_TAG, "input email: " + inputEmail);

        // Both fields must be non-empty. Whitespace-only input passes this check.
        if (!inputEmail.isEmpty() && !inputPass.isEmpty()) {
            // prevent user from multiple login requests
            // need the getBaseContext() here or causes error about a no longer existent context
            hostActivity.startSpinner();
            try
            {
                apiClient.getAuthToken(inputEmail, inputPass, getActivity().getBaseContext());
                Log.d(LOG_TAG, "Auth process completed");
            }
            catch(JSONException e)
            {
                // A JSONException is only logged, and the user sees no message from this path.
                Log.d(LOG_TAG, "Error parsing JSON off of request: " + e.getMessage());

            }

        }
        // UI Alert user about missing email or password
        else {
            // Shown when either field is empty, and no request is made.
            pushErrorMsg(getResources().getString(R.string.alertBlankFields));
        }
    }

}
