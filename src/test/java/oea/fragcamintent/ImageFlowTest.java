package oea.fragcamintent;

import static oea.fragcamintent.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Get Image, Select Area, Touch Up and Cut Preview, through ImageActivity as a user goes, against
 * the server stand-in, with images the test makes: red discs on blue, 240x180.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFlowTest {

    ImageActivity activity;
    String email;

    @Before
    public void setUp() throws Exception {
        resetApp();
        email = newEmail();
        activity = startImageActivity(email);
    }

    /**
     * The big disc, centre (120,90) and radius 40, spans x 80 to 160 on row 90.
     */
    static Bitmap testImage() {
        Bitmap bm = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawCircle(120, 90, 40, paint);
        // a second disc, outside the box the tests drag
        canvas.drawCircle(215, 160, 15, paint);
        return bm;
    }

    void pickFromGallery() {
        activity.findViewById(R.id.btnGallerySelect).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // No real picker runs, so the result is delivered by hand below.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        testImage().compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier builds a new stream over the PNG bytes on each call; PNG keeps the pixels
        // exact, so colours can be compared as equal.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // receiveResult calls onActivityResult as the picker would, with the picked URI as the
        // data.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    ImageView view(int id) {
        // Views are looked up in the current fragment, so after a fragment switch this finds the
        // new screen's views.
        return (ImageView) currentFragment(activity).getView().findViewById(id);
    }

    static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    void assertShowsTheTestImage() {
        assertTrue(currentFragment(activity) instanceof SelectAreaFragment);
        Bitmap shown = bitmapOf(view(R.id.ivSubjectImage));
        assertEquals(240, shown.getWidth());
        assertEquals(180, shown.getHeight());
        // The image is shown at its full 240x180 with no down-sampling, and the activity holds the
        // same bitmap object.
        assertEquals(Color.RED, shown.getPixel(120, 90));
        assertSame(shown, activity.getBmSampled());
        assertEquals(240, BitmapFactory.decodeFile(activity.getSampledImageFile()).getWidth());
    }

    /** Drags a box round the disc and cuts; the view is 320x352 px over the 240x180 image. */
    void selectAreaAndCut() throws Exception {
        // Each axis is scaled on its own: view x 80 and 240 give 80x240/320 = 60 and 180, and view
        // y 88 and 264 give 88x180/352 = 45 and 135.
        drag(view(R.id.ivSubjectImage), 80, 88, 240, 264);
        menu(R.id.cut_area);
        // The cut answer comes from the server, so the looper is run until CutPreviewFragment
        // replaces Select Area.
        waitFor("cut preview", () -> currentFragment(activity) instanceof CutPreviewFragment);
    }

    @Test
    public void galleryPickOpensSelectAreaShowingTheImage() {
        pickFromGallery();
        assertEquals(ImageActivity.ImagePassState.IMAGE_PICK, activity.checkImagePassState());
        assertShowsTheTestImage();
        assertEquals("Select Area", activity.getSupportActionBar().getTitle());
    }

    /** Installs a camera app, for Take Photo to launch. */
    void addCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.camera", "com.example.camera.Capture"));
    }

    /** Clicks the button and cancels the activity it starts. */
    void clickAndCancel(int buttonId) {
        activity.findViewById(buttonId).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
    }

    @Test
    public void cameraCaptureOpensSelectAreaShowingThePhoto() throws Exception {
        addCamera();
        activity.findViewById(R.id.btnTakePhoto).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        // The app chooses the output file itself; the test writes the photo there before reporting
        // success, as a camera app would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            testImage().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        assertEquals(ImageActivity.ImagePassState.TAKE_PHOTO, activity.checkImagePassState());
        assertEquals(output.getPath(), activity.getCurrentPhotoPath());
        assertTrue(currentFragment(activity) instanceof SelectAreaFragment);
        Bitmap shown = bitmapOf(view(R.id.ivSubjectImage));
        assertEquals(240, shown.getWidth());
        // JPEG is lossy, so red only has to be within 20 of 255.
        assertEquals(255, Color.red(shown.getPixel(120, 90)), 20);
    }

    @Test
    public void cancellingThePickerWithNoImageBeforeStaysOnGetImage() {
        clickAndCancel(R.id.btnGallerySelect);
        assertTrue(currentFragment(activity) instanceof GetImageFragment);
        // With no earlier image, a cancelled pick shows the choose-image alert.
        assertEquals(activity.getString(R.string.alertChooseImage), alertMessage());
    }

    @Test
    public void cancellingTheCameraKeepsTheImageGotBefore() {
        pickFromGallery();
        // Drawer position 0 goes back to Get Image, where Take Photo is pressed and then
        // cancelled.
        clickDrawerItem(activity, 0);
        addCamera();
        clickAndCancel(R.id.btnTakePhoto);
        // After the cancelled capture the earlier gallery image must still be the one shown and
        // saved.
        assertShowsTheTestImage();
    }

    @Test
    public void aDraggedBoxIsCutAndTheReturnedImageShown() throws Exception {
        pickFromGallery();
        selectAreaAndCut();
        // the box in image coordinates
        assertEquals(60, activity.getTopX());
        assertEquals(45, activity.getTopY());
        assertEquals(180, activity.getBottomX());
        assertEquals(135, activity.getBottomY());
        assertEquals(ImageActivity.ImagePassState.IMAGE_SET, activity.checkImagePassState());

        // The cut is read from the file path the app stored once the server answered.
        String returned = SharedPrefsManager.getInstance(activity).getGCReturnedImage();
        Bitmap cut = BitmapFactory.decodeFile(returned);
        assertEquals(240, cut.getWidth());
        assertEquals(255, Color.alpha(cut.getPixel(120, 90)));   // the subject stays
        assertEquals(0, Color.alpha(cut.getPixel(5, 5)));        // the background goes
        // The disc at (215,160) lies past the box's right edge of 180 and bottom edge of 135.
        assertEquals(0, Color.alpha(cut.getPixel(215, 160)));    // and all outside the box
        assertEquals(240, bitmapOf(view(R.id.ivPreviewImage)).getWidth());
        assertEquals("Smooth Preview", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void cuttingWithNoBoxSendsNothing() throws Exception {
        pickFromGallery();
        drag(view(R.id.ivSubjectImage), 100, 100, 100, 100);   // a tap is no box
        menu(R.id.cut_area);
        assertEquals(activity.getString(R.string.alertDragArea), snackbarText(activity));
        // The pause gives any request that was sent time to come back before the checks.
        Thread.sleep(500);
        idle();
        assertTrue(currentFragment(activity) instanceof SelectAreaFragment);
        assertEquals("", SharedPrefsManager.getInstance(activity).getGCReturnedImage());
    }

    @Test
    public void touchUpStrokesUndoMarkerSwitchAndMaskCut() throws Exception {
        pickFromGallery();
        selectAreaAndCut();
        clickDrawerItem(activity, 2);
        assertTrue(currentFragment(activity) instanceof TouchUpFragment);
        Bitmap pane = bitmapOf(view(R.id.ivDrawingPane));

        // a foreground stroke across the middle of the view, y 176 of 352 is image row 90
        drag(view(R.id.ivSubjectImage), 100, 176, 200, 176);
        // The stroke runs over image x 75 to 150, so x 112 on row 90 is on it; foreground strokes
        // are drawn white.
        assertEquals(Color.WHITE, pane.getPixel(112, 90));
        menu(R.id.undo_stroke);
        // Undo removes the only stroke, so the pane is transparent there again.
        assertEquals(Color.TRANSPARENT, pane.getPixel(112, 90));

        menu(R.id.mask_switch);
        assertEquals("Mark background for removal", snackbarText(activity));
        // View points (10,20) to (60,20) map to about image x 7 to 45 on row 10, so (20,10) lies
        // on this background stroke.
        drag(view(R.id.ivSubjectImage), 10, 20, 60, 20);
        assertEquals(Color.parseColor("#438445"), pane.getPixel(20, 10));

        menu(R.id.cut_image);
        assertEquals("Re-cut with touch up?", snackbarText(activity));
        clickSnackbarAction(activity);
        waitFor("cut preview", () -> currentFragment(activity) instanceof CutPreviewFragment);
        // The touch-up cut must have written a mask file.
        assertTrue(new File(activity.getMaskFile()).isFile());
        Bitmap cut = BitmapFactory.decodeFile(SharedPrefsManager.getInstance(activity).getGCReturnedImage());
        assertEquals(255, Color.alpha(cut.getPixel(120, 90)));
        // the cut keeps to the selected area
        assertEquals(0, Color.alpha(cut.getPixel(215, 160)));
        assertEquals(0, Color.alpha(cut.getPixel(5, 5)));
    }

    @Test
    public void touchUpWithNoAreaLeadsBackToSelectArea() throws Exception {
        pickFromGallery();
        // Touch Up is opened straight after the pick, so no box has been dragged.
        clickDrawerItem(activity, 2);
        menu(R.id.cut_image);
        assertEquals("No cut area selected", snackbarText(activity));
        clickSnackbarAction(activity);
        assertTrue(currentFragment(activity) instanceof SelectAreaFragment);
        // The snackbar action leads back to Select Area and records MISSING_AREA.
        assertEquals(ImageActivity.ImagePassState.MISSING_AREA, activity.checkImagePassState());
    }

    @Test
    public void smoothEdgesShowsTheSmoothedImage() throws Exception {
        pickFromGallery();
        selectAreaAndCut();
        CutPreviewFragment first = (CutPreviewFragment) currentFragment(activity);
        menu(R.id.smooth_edges);
        assertEquals("Smooth Edges?", snackbarText(activity));
        clickSnackbarAction(activity);
        // Checking for a different instance tells the new preview from the one already shown.
        waitFor("new cut preview", () -> currentFragment(activity) != first && currentFragment(activity) instanceof CutPreviewFragment);

        Bitmap smoothed = bitmapOf(view(R.id.ivPreviewImage));
        int feathered = 0;
        for (int x = 0; x < 240; x++) {
            int alpha = Color.alpha(smoothed.getPixel(x, 90));
            // Smoothing must leave at least two partly transparent pixels on row 90, where the
            // disc's edges at x 80 and 160 cross it.
            if (alpha > 0 && alpha < 255) feathered++;
        }
        assertTrue("edge pixels partly transparent: " + feathered, feathered >= 2);
    }

    @Test
    public void smoothingAfterALogInRequestStillShowsTheSmoothedImage() throws Exception {
        pickFromGallery();
        selectAreaAndCut();
        // a log in request on the app's shared client, answered before the smoothing
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(activity);
        String token = prefs.getAuthToken();
        CutPicRestClientUsage.getInstance(activity).getAuthToken(email, "secret1", activity);
        // Waiting for the stored token to change makes sure the log in answer has been handled
        // before smoothing is asked for.
        waitFor("a new token", () -> !token.equals(prefs.getAuthToken()));

        CutPreviewFragment first = (CutPreviewFragment) currentFragment(activity);
        menu(R.id.smooth_edges);
        clickSnackbarAction(activity);
        // The test passes only if a new preview still arrives after that log in.
        waitFor("new cut preview", () -> currentFragment(activity) != first && currentFragment(activity) instanceof CutPreviewFragment);
    }

    @Test
    public void aTouchUpCutWithNoStorageFolderStopsTheSpinner() throws Exception {
        pickFromGallery();
        // The box is dragged on Select Area, so Touch Up has an area to cut.
        drag(view(R.id.ivSubjectImage), 80, 88, 240, 264);
        // the storage is unusable, so the CutPic folder can't be made in it
        File storage = Environment.getExternalStorageDirectory();
        // The directory is deleted and replaced by a plain file of the same name, so nothing can
        // be created under it.
        assertTrue(storage.delete() && storage.createNewFile());
        clickDrawerItem(activity, 2);
        menu(R.id.cut_image);
        clickSnackbarAction(activity);
        // The failed cut must hide the spinner, stay on Touch Up and record no mask file.
        assertFalse(activity.findViewById(R.id.progressBar1).isShown());
        assertTrue(currentFragment(activity) instanceof TouchUpFragment);
        assertNull(activity.getMaskFile());
    }

    @Test
    public void emailImageOpensTheChooserAndCountsATrialUse() throws Exception {
        pickFromGallery();
        selectAreaAndCut();
        menu(R.id.email_image);
        assertEquals("Email Image?", snackbarText(activity));
        clickSnackbarAction(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which is addressed to the logged-in user's email.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {this.email}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        SubscriptionManager subManager = SubscriptionManager.getInstance(activity);
        // The trial count is updated through the server, so it is awaited rather than read at
        // once.
        waitFor("trial count", () -> subManager.getTrialUses() == 1);
    }

    @Test
    public void aSpentTrialShowsTheTrialUsedAlertWhoseButtonOpensSubscribe() throws Exception {
        String token = SharedPrefsManager.getInstance(activity).getAuthToken();
        // Three update_trial calls on the server use up the trial before the app starts again.
        for (int i = 0; i < 3; i++) call("GET", "update_trial/", token, null);
        // the app starts again, with the stored credentials
        resetApp();
        // A new activity after resetApp reads the trial count afresh from the server, using the
        // stored credentials.
        activity = Robolectric.buildActivity(ImageActivity.class).setup().get();
        SubscriptionManager subManager = SubscriptionManager.getInstance(activity);
        waitFor("trial count", () -> subManager.getTrialUses() == 3);

        pickFromGallery();
        selectAreaAndCut();
        menu(R.id.email_image);
        // With the trial spent, Email Image shows the trial-used alert instead of the snackbar.
        assertEquals(activity.getString(R.string.alertTrialUsed), alertMessage());
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(currentFragment(activity) instanceof SubscribeFragment);
    }
}
