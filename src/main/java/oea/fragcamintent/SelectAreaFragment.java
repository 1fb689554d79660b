/*
 * Lets the user mark the part of an image to cut out. onCreateView loads the image chosen in the
 * previous step, stores the bitmap and a saved copy on the host activity, and lays a transparent
 * drawing pane of the same size over it. Touches on the image are projected into bitmap
 * coordinates and drawn as a box on the pane; on release the box is recorded as the area on the
 * host activity. The Cut menu item then sends the saved file and the area corners through
 * apiUsage.
 */
package oea.fragcamintent;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Second step of the flow. It loads the image the user got, sampled to the screen, hands it on to
 * the host activity, lets the user touch-drag a box round the subject and sends the grab cut.
 */
public class SelectAreaFragment extends Fragment {

    static final String LOG_TAG = "SelectAreaFragment";

    private ImageView ivSubjectView, ivDrawingPane;
    private View cvSnackBar;
    private Bitmap bmSampled, bitmapDrawingPane;
    private Canvas canvasDrawingPane;
    private Paint boxPaint;
    // touch down point, projected into bitmap coordinates
    private int startX, startY;
    // the dragged box in bitmap coordinates; null until the user drags one
    private Rect area;

    private ImageActivity hostActivity;
    CutPicRestClientUsage apiUsage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = (ImageActivity) getActivity();
        apiUsage = CutPicRestClientUsage.getInstance(getActivity());

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_select_area, null);
        cvSnackBar = view.findViewById(R.id.snackBarPosition);
        ivSubjectView = (ImageView) view.findViewById(R.id.ivSubjectImage);
        // Both views get the same height, so the pane sits exactly over the image and one
        // projection, measured on the pane, serves touches on the image.
        ivSubjectView.getLayoutParams().height = ImageActivity.dpToPx(ImageActivity.dpScaledHeight);
        ivDrawingPane = (ImageView) view.findViewById(R.id.ivDrawingPane);
        ivDrawingPane.getLayoutParams().height = ImageActivity.dpToPx(ImageActivity.dpScaledHeight);

        bmSampled = loadSubjectImage();
        // If the image can't be read, no touch listener is set, so area stays null and Cut only
        // shows the drag hint.
        if (bmSampled != null) {
            // TouchUpFragment reads the bitmap, and the cut, mask and smooth jobs send the file.
            hostActivity.setBmSampled(bmSampled);
            hostActivity.setSampledImageFile(BitmapUtils.createInternalImageFile(getActivity(), bmSampled));
            ivSubjectView.setImageBitmap(bmSampled);

            // A new ARGB_8888 bitmap starts fully transparent, so only the box shows over the
            // image, and its size matches bmSampled so box coordinates need no further scaling.
            bitmapDrawingPane = Bitmap.createBitmap(bmSampled.getWidth(), bmSampled.getHeight(), Bitmap.Config.ARGB_8888);
            canvasDrawingPane = new Canvas(bitmapDrawingPane);
            ivDrawingPane.setImageBitmap(bitmapDrawingPane);
            boxPaint = new Paint();
            boxPaint.setColor(Color.rgb(87, 167, 126));
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(getResources().getInteger(R.integer.medium_size) / 4);

            ivSubjectView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every event is projected and clamped first, so a drag that leaves the image
                    // still yields a box on its edge.
                    int x = getProjectedX((int) event.getX());
                    int y = getProjectedY((int) event.getY());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = x;
                            startY = y;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            drawBox(x, y);
                            break;
                        case MotionEvent.ACTION_UP:
                            drawBox(x, y);
                            setArea(x, y);
                            break;
                        default:
                            break;
                    }
                    // Returning true consumes ACTION_DOWN, which Android requires for the view to
                    // go on getting the MOVE and UP events of the gesture.
                    return true;
                }
            });
        }

        setHasOptionsMenu(true);
        hostActivity.setActionBarTitle("Select Area");
        return view;
    }

    /**
     * A photo is the file at getCurrentPhotoPath, which GetImageFragment also records as a file
     * URI; any other URI is a gallery pick, read through the ContentResolver.
     */
    private Bitmap loadSubjectImage() {
        String photoPath = hostActivity.getCurrentPhotoPath();
        Uri imageUri = hostActivity.getImageURI();
        // The photo path is used when there is no URI or when the URI points at the same file; a
        // URI for any other file means the last image came from the gallery, even if an older
        // photo path remains.
        if (photoPath != null && (imageUri == null || photoPath.equals(imageUri.getPath()))) {
            Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(photoPath, hostActivity.getScreenHeight(), hostActivity.getScreenWidth());
            if (bm == null) {
                return null;
            }
            // The decoded pixels are turned by the angle checkImageOrientation reports for the
            // file; any other value keeps them as decoded.
            switch (ImageActivity.checkImageOrientation(photoPath)) {
                case ROTATE_90:
                    return BitmapUtils.rotate(bm, 90);
                case ROTATE_180:
                    return BitmapUtils.rotate(bm, 180);
                case ROTATE_270:
                    return BitmapUtils.rotate(bm, 270);
                default:
                    return bm;
            }
        }
        if (imageUri == null) {
            return null;
        }
        try (InputStream in = getActivity().getContentResolver().openInputStream(imageUri)) {
            // The stream is read fully into memory, 8 KB at a time, so it can be handed to the
            // byte-array decoder in one piece.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                bytes.write(buf, 0, len);
            }
            return BitmapUtils.decodeSampledBitmapFromByteArray(bytes.toByteArray(), hostActivity.getScreenHeight(), hostActivity.getScreenWidth());
        } catch (IOException e) {
            Log.d(LOG_TAG, "could not read picked image: " + e.getMessage());
            return null;
        }
    }

    // projects a view coordinate into the bitmap through TouchUpFragment's projection, kept inside the bitmap
    private int getProjectedX(int rawX) {
        // For example, a touch dragged past the right edge maps to 239 on a 240-wide bitmap.
        return Math.max(0, Math.min(TouchUpFragment.getProjectedX(ivDrawingPane, bmSampled, rawX), bmSampled.getWidth() - 1));
    }

    private int getProjectedY(int rawY) {
        return Math.max(0, Math.min(TouchUpFragment.getProjectedY(ivDrawingPane, bmSampled, rawY), bmSampled.getHeight() - 1));
    }

    private void drawBox(int x, int y) {
        // The whole pane is cleared first, so only the latest box is shown while the finger moves.
        canvasDrawingPane.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // min and max let the drag go in any direction: from (180,135) back to (60,45) it draws
        // the same box as the other way round.
        canvasDrawingPane.drawRect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y), boxPaint);
        ivDrawingPane.invalidate();
    }

    // a box with no width or height is not an area
    private void setArea(int x, int y) {
        if (x == startX || y == startY) {
            return;
        }
        // right and bottom are the far corner's pixel coordinates; for example, a drag from
        // (60,45) to (180,135) gives Rect(60, 45, 180, 135).
        area = new Rect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
        Log.d(LOG_TAG, "area selected: " + area);
        // The corners go to the host activity, where the Cut action reads them back, and the Rect
        // is kept in ImageActivity.areaRect as well.
        hostActivity.setTopX(area.left);
        hostActivity.setTopY(area.top);
        hostActivity.setBottomX(area.right);
        hostActivity.setBottomY(area.bottom);
        ImageActivity.areaRect = area;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_area_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.cut_area) {
            return super.onOptionsItemSelected(item);
        }
        // Without a recorded area nothing is sent; the snackbar is anchored to the fragment's
        // snackBarPosition view.
        if (area == null) {
            Snackbar.make(cvSnackBar, R.string.alertDragArea, Snackbar.LENGTH_SHORT).show();
            return true;
        }
        Log.d(LOG_TAG, "Cut pressed in SelectArea");
        hostActivity.startSpinner();
        apiUsage.setClientAuth(getActivity());
        // The job sends the sampled file saved in onCreateView, not the original image, with the
        // corners that setArea stored.
        apiUsage.sendGrabCutJob(hostActivity.getSampledImageFile(), hostActivity.getTopX(), hostActivity.getTopY(), hostActivity.getBottomX(), hostActivity.getBottomY(), getActivity());
        // The pass state is set as soon as the job is handed over, before any answer comes back.
        hostActivity.setImagePassState(ImageActivity.ImagePassState.IMAGE_SET);
        return true;
    }
}
