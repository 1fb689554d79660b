/*
 * Decides at launch whether the user must log in: with stored credentials it goes straight on to
 * ImageActivity, otherwise it shows the forms and waits. The log in and sign up work ends in a
 * local auth broadcast, which authReceiver turns into either a snackbar with the error or the move
 * to ImageActivity. The fragments reach startSpinner and showSnackBar through the listener
 * interfaces.
 */
package oea.fragcamintent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Launcher: shows the title with the log in and sign up forms, and goes on to ImageActivity once
 * credentials are stored.
 */
public class MainActivity extends AppCompatActivity implements LoginFragment.SnackBarListener, SignUpFragment.SnackBarListener {

    private final String LOG_TAG = "MainActivity";
    private ProgressBar spinner;
    SharedPrefsManager sharedPrefsManager;

    // Login and sign up both end in an INTENT_FILTER_AUTH broadcast; KEY_ERR_MSG marks a failure.
    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "auth broadcast caught");
            if (intent.hasExtra(CutPicRestClientUsage.KEY_ERR_MSG)) {
                stopSpinner();
                showSnackBar(intent.getStringExtra(CutPicRestClientUsage.KEY_ERR_MSG));
            } else if (sharedPrefsManager.hasAuthCreds()) {
                startImageActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefsManager = SharedPrefsManager.getInstance(this);
        if (sharedPrefsManager.hasAuthCreds()) {
            startImageActivity();
            // Returning before setContentView leaves spinner null, and the activity is already
            // finishing.
            return;
        }
        setContentView(R.layout.activity_main);
        spinner = (ProgressBar) findViewById(R.id.progressBarMain);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is live only between onResume and onPause, so an answer that arrives while
        // the activity is paused is not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, new IntentFilter(CutPicRestClientUsage.INTENT_FILTER_AUTH));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
        super.onPause();
    }

    public void startSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    public void stopSpinner() {
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void showSnackBar(String msg) {
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
    }

    private void startImageActivity() {
        Log.d(LOG_TAG, "Firing off image activity");
        startActivity(new Intent(this, ImageActivity.class));
        // finish takes the login screen off the back stack, so Back from ImageActivity does not
        // return to it.
        finish();
    }
}
