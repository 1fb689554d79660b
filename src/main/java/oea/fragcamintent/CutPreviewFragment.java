/*
 * Shows the image whose path SharedPrefsManager stores as the last cut or smoothed result, decoded
 * at a reduced size that fits the host screen. The options menu picks either smoothing or email
 * and records that choice in menuState. A snackbar then asks for confirmation, and its single
 * "Yes" listener reads menuState to decide whether to start a smoothing job through
 * CutPicRestClientUsage or to send the image in an email chooser. Email is allowed for subscribers
 * and for trial users who have used fewer than three sends. Otherwise a dialog offers a route to
 * in-app purchases on the host.
 */
package oea.fragcamintent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CutPreviewFragment extends Fragment {

    private ImageView ivPreviewImage;
    private View cvSnackBar, snackBarView;
    SharedPrefsManager sharedPrefsManager;
    CutPicRestClientUsage apiUsage;
    SubscriptionManager subManager;
    private String currentPreview;

    private final String LOG_TAG = "CutPreview";
    private ImageActivity hostActivity;
    /**
     * Holds the last menu choice, SMOOTH by default. The shared confirm listener acts on whatever
     * value it holds at tap time.
     */
    private menuChoices menuState = menuChoices.SMOOTH;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(LOG_TAG, "Inside SelectArea onCreate");

        // The host must be an ImageActivity, since the screen size, spinner, title and purchase
        // jump all come from it.
        hostActivity = (ImageActivity) getActivity();
        subManager = SubscriptionManager.getInstance(getActivity());
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_cut_preview, null);
        cvSnackBar = view.findViewById(R.id.snackBarPosition);
        apiUsage = CutPicRestClientUsage.getInstance(getActivity());

        ivPreviewImage = (ImageView) view.findViewById(R.id.ivPreviewImage);

        // Get last cut OR smoothed image and display it
        sharedPrefsManager = SharedPrefsManager.getInstance(getActivity());
        currentPreview = sharedPrefsManager.getGCReturnedImage();
        Log.d(LOG_TAG, "passed over cut image path: " + currentPreview);
        // The arguments go in height-then-width order, matching the decode method. The sample size
        // doubles while both half-dimensions still exceed the request. For example, an image 8000
        // tall and 6000 wide on a 1920x1080 screen goes 1 to 2 to 4, giving a 2000x1500 bitmap.
        Bitmap bmPreview = BitmapUtils.decodeSampledBitmapFromFile(currentPreview, hostActivity.getScreenHeight(), hostActivity.getScreenWidth());
        ivPreviewImage.setImageBitmap(bmPreview);
        // Without this call, the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
        hostActivity.setActionBarTitle("Smooth Preview");

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.cut_preview_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.smooth_edges:
                Log.d("Action Item", "Smooth Edges button clicked");
                menuState = menuChoices.SMOOTH;
                showSnackBar("Smooth Edges?");
                break;
            case R.id.email_image:
                Log.d("Action Item", "Send Email button clicked");
                Log.d("Action Item", "checking license - ");
                // Subscribers skip the trial count entirely.
                if (subManager.isSubscribed()){
                    Log.d("Action Item", "user is paid -");
                    menuState = menuChoices.SEND;
                    showSnackBar("Email Image?");
                    // Both branches end in break, so the email case never falls into default and
                    // the method returns true.
                    break;
                }
                else {
                    // Free trial accounts get a limited number of sends
                    Log.d("Action Item", "user is on free trial -");
                    // Trial users may send while the count is 0, 1 or 2. Once it reaches 3, the
                    // alert is shown instead of the snackbar.
                    if (subManager.getTrialUses() < 3){
                        Log.d("Action Item", "user still has free tries -");
                        menuState = menuChoices.SEND;
                        showSnackBar("Email Image?");
                    }
                    else {
                        Log.d("Action Item", "Free trial for the month is used up");
                        trialExpireAlert(getActivity());
                    }
                    break;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showSnackBar(String msg){

        // Both prompts share confirmSmoothListener, so the same "Yes" button runs smoothing or
        // sending depending on menuState.
        Snackbar sbConfirmSmooth = Snackbar.make(cvSnackBar, msg, Snackbar.LENGTH_LONG)
                .setAction("Yes", confirmSmoothListener);
        snackBarView = sbConfirmSmooth.getView();
        snackBarView.setBackgroundResource(R.drawable.rounded_corners);
        TextView tv = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        tv.setTextColor(Color.rgb(87,167,126));
        sbConfirmSmooth.show();

    }

    private void showErrorBar(String msg){

        Snackbar sbError = Snackbar.make(cvSnackBar, msg, Snackbar.LENGTH_LONG);
        snackBarView = sbError.getView();
        snackBarView.setBackgroundResource(R.drawable.rounded_corners);
        snackBarView.setBackgroundColor(Color.RED);
        TextView tv = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        sbError.show();

    }
    View.OnClickListener confirmSmoothListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("Action Item", "Smooth Image confirmed");
            // Only the smoothing path starts the host's spinner. The email path hands off to
            // another app instead.
            if (menuState == menuChoices.SMOOTH){
                hostActivity.startSpinner();
                startImageSmoothing();
            }
            if (menuState == menuChoices.SEND){
                sendImage();
            }
        }
    };

    private void startImageSmoothing(){

        Log.d("in startImageProcessing", "calling setClientAuth");
        // Auth is attached before the job is sent, so the request carries the stored token.
        apiUsage.setClientAuth(getActivity());
        Log.d("in startImageProcessing", "Calling API client for grab cut");
        // Sends the host's sampled source image together with the current cut result path.
        apiUsage.sendSmoothCutImageJob(hostActivity.getSampledImageFile(), sharedPrefsManager.getGCReturnedImage(), this.getActivity());
    }

    private void sendImage() {
        Log.d("in sendImage", "setting up email intent");
        String uriPath = "file://" + sharedPrefsManager.getGCReturnedImage();
        Log.d("in sendImage", "prepped uri path: " + uriPath);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        Log.d("in sendImage", "registered email: " + sharedPrefsManager.getUserEmail());
        // The only recipient is the user's own registered email.
        String to[] = {sharedPrefsManager.getUserEmail()};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriPath));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Your image from CutPic");

        // Usage is recorded before the chooser opens, so a send counts toward the trial even if
        // the chooser is dismissed.
        apiUsage.updateTrialUsage(getActivity());

        startActivity(Intent.createChooser(emailIntent, "Send smoothed image"));
    }

    DialogInterface.OnClickListener purchaseListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // User clicked on purchase
            // Need to call in app purchases
            hostActivity.jumpToInAppPurchases();
        }
    };

    private void trialExpireAlert(Activity activity) {
        AlertDialog.Builder alertLayoutBuilder = new AlertDialog.Builder(activity);
        alertLayoutBuilder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_alert, null));
        // Only this positive button leads to purchases. setCancelable(true) below lets the user
        // dismiss the dialog without buying.
        alertLayoutBuilder.setPositiveButton("Subscribe Now", purchaseListener);
        alertLayoutBuilder.setCancelable(true);
        alertLayoutBuilder.setMessage(R.string.alertTrialUsed);
        alertLayoutBuilder.create();
        alertLayoutBuilder.show();
    }

    /**
     * These are the two actions the confirm snackbar can trigger.
     */
    private enum menuChoices {
        SMOOTH, SEND
    }
}
