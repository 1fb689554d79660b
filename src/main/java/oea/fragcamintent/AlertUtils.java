/*
 * Builds the modal alerts of the image screens. Every one inflates R.layout.dialog_alert as its
 * view, takes a string resource as its message and is cancelable. The one-button alerts all go
 * through showAlert, while logoutAlert adds a Yes button wired back to the activity.
 */
package oea.fragcamintent;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The alerts ImageActivity, DrawerClosedListener and SubscriptionManager show over the image
 * screens, built like CutPreviewFragment.trialExpireAlert.
 */
public class AlertUtils {

    public static void chooseImageAlert(ImageActivity activity) {
        showAlert(activity, R.string.alertChooseImage);
    }

    /**
     * Yes logs the user out through the activity's logoutUser; No or cancel leaves them logged in.
     */
    public static void logoutAlert(final ImageActivity activity) {
        AlertDialog.Builder alertLayoutBuilder = new AlertDialog.Builder(activity);
        // The layout is inflated with no parent, so the layout params of its root are not applied.
        alertLayoutBuilder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_alert, null));
        alertLayoutBuilder.setMessage(R.string.alertLogout);
        alertLayoutBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.logoutUser();
            }
        });
        // A null listener makes No only dismiss the dialog.
        alertLayoutBuilder.setNegativeButton(R.string.no, null);
        alertLayoutBuilder.setCancelable(true);
        alertLayoutBuilder.show();
    }

    public static void purchaseSuccessAlert(ImageActivity activity) {
        showAlert(activity, R.string.alertPurchaseSuccess);
    }

    public static void purchaseFailedAlert(ImageActivity activity) {
        showAlert(activity, R.string.alertPurchaseFailed);
    }

    public static void purchasedAlreadyAlert(ImageActivity activity) {
        showAlert(activity, R.string.alertPurchasedAlready);
    }

    /**
     * Each call builds and shows a new dialog. OK has no listener, so tapping it only dismisses
     * the dialog.
     */
    private static void showAlert(ImageActivity activity, int messageId) {
        AlertDialog.Builder alertLayoutBuilder = new AlertDialog.Builder(activity);
        alertLayoutBuilder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_alert, null));
        alertLayoutBuilder.setMessage(messageId);
        alertLayoutBuilder.setPositiveButton(R.string.ok, null);
        alertLayoutBuilder.setCancelable(true);
        alertLayoutBuilder.show();
    }
}
