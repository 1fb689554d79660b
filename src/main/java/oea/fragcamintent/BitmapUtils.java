package oea.fragcamintent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers for sampled decoding, saving bitmaps as PNG files, building output paths under
 * the "CutPic" folder on external storage or in app-private storage, copying files and rotating
 * bitmaps.
 */
public class BitmapUtils {

    private static String LOG_TAG = "BitmapUtils";

    /**
     * Expects options already filled by a bounds-only decode and returns a power-of-two sample
     * factor. Example: a 4000x3000 image with a 1000x750 request gives halves of 2000x1500; 1500 >
     * 750 and 2000 > 1000, so the factor becomes 2; then 750 is not > 750, so it stops at 2 and
     * the image decodes to 2000x1500.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        // This changes the caller's options object, so the later full decode uses ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        int inSampleSize = 1;

        // If the image already fits in either dimension, or its bounds are unknown, this returns 1
        // and never scales up.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
                Log.d(LOG_TAG, "running sampler ---");
            }
            Log.d(LOG_TAG, "sample size constant: " + inSampleSize);
        }

        return inSampleSize;
    }

    /**
     * Height comes before width here, the reverse of calculateInSampleSize; the call below swaps
     * them back. Callers must pass height first.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqHeight, int reqWidth) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated and the result is null; only
        // outWidth and outHeight are filled in.
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Returns null if the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Same height-then-width order as the file variant. byteData must be non-null because its
     * length is read.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] byteData, int reqHeight, int reqWidth){


        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(byteData, 0, byteData.length, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Log.d(LOG_TAG, "decoded byte array sample constant: " + options.inSampleSize);
        Bitmap sampledBM = BitmapFactory.decodeByteArray(byteData, 0, byteData.length, options);

        // A null result is only logged and is still returned to the caller.
        if (sampledBM == null)
            Log.d(LOG_TAG, "decoded byte array is null");

        return sampledBM;
    }

    /**
     * Saves to a new timestamped PNG under CutPic. PNG is lossless, so the quality value 100 has
     * no effect. Returns null when CutPic cannot be created or the file cannot be written.
     */
    public static String createImageFileFromBitmap(Bitmap bm){

        File imgFile = getOutputMediaFile();
        if (imgFile == null) {
            return null;
        }
        try (OutputStream fOut = new FileOutputStream(imgFile)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut); // saves image as PNG
            fOut.flush();
        } catch (FileNotFoundException ex) {
            Log.d(LOG_TAG, "File couldn't be found. Shouldn't happen, we're setting the path ourselves");
            return null;
        } catch (IOException e) {
            Log.d(LOG_TAG, "File couldn't be allocated. Maybe check permissions");
            return null;
        }

        return imgFile.getAbsolutePath();
    }

    /**
     * Like createImageFileFromBitmap, but writes into the app's private files directory and needs
     * no external directory. The path is returned even if writing failed, because both exceptions
     * are only logged.
     */
    public static String createInternalImageFile(Context ctx, Bitmap bmSource){

        File imgFile = getInternalStorageFile(ctx);
        try (OutputStream fOut = new FileOutputStream(imgFile)) {
            bmSource.compress(Bitmap.CompressFormat.PNG, 100, fOut); // saves image as PNG
            fOut.flush();
        } catch (FileNotFoundException ex) {
            Log.d(LOG_TAG, "File couldn't be found. Shouldn't happen, we're setting the path ourselves");
        } catch (IOException e) {
            Log.d(LOG_TAG, "File couldn't be allocated. Maybe check permissions");
        }

        return imgFile.getAbsolutePath();
    }

    /**
     * Returns null only when CutPic is missing and cannot be created. Names have one-second
     * resolution, so two calls within the same second give the same path and the later write
     * overwrites the earlier one.
     */
    private static File getOutputMediaFile() {

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "CutPic");

        // Create the storage directory if it does not exist
        File mediaFile;
        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d(LOG_TAG, "Required media storage does not exist");
                return null;
            }
        }

        // Create a media file with a unique name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_"+ timeStamp + ".png");

        return mediaFile;
    }

    /**
     * Chooses CutPic/Cut Images with a CutPic_ prefix for final output, or CutPic/temp with an
     * IMG_ prefix otherwise. Unlike the no-argument overload, this never returns null, even when
     * the directory cannot be created.
     */
    private static File getOutputMediaFile(boolean saveToFinalOutput) {

        String LOG_TAG = "BitmapUtils - getOutputMediaFile";
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaRootStorage = new File(Environment.getExternalStorageDirectory(), "CutPic");

        // Create a media file with a unique name
        File mediaFile;

        if (saveToFinalOutput){
            Log.d(LOG_TAG, "creating final path file");
            checkMediaOutput(saveToFinalOutput);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            mediaFile = new File(mediaRootStorage.getPath() + File.separator +
                    "Cut Images" + File.separator + "CutPic_"+ timeStamp + ".png");
        }
        else {
            checkMediaOutput(saveToFinalOutput);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            mediaFile = new File(mediaRootStorage.getPath() + File.separator +
                    "temp" + File.separator + "IMG_"+ timeStamp + ".png");
        }

        return mediaFile;
    }

    /**
     * Creates the chosen subdirectory. mkdirs also creates CutPic itself if needed. A failure is
     * only logged.
     */
    private static void checkMediaOutput(boolean saveToFinalOutput) {

        String LOG_TAG = "checkMediaOutput";
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaRootStorage = new File(Environment.getExternalStorageDirectory(), "CutPic");

        Log.d(LOG_TAG, "check root storage: " + mediaRootStorage.getAbsolutePath());
        // Create the storage directory if it does not exist
        File tempDir;

        if (saveToFinalOutput){
            Log.d(LOG_TAG, "final output dir flag set");
            tempDir = new File(mediaRootStorage.getPath() + File.separator + "Cut Images");
        }
        else {
            Log.d(LOG_TAG, "final output dir flag NOT set");
            tempDir = new File(mediaRootStorage.getPath() + File.separator + "temp");
        }

        if (!tempDir.exists()){
            if (! tempDir.mkdirs()){
                Log.d(LOG_TAG, "Required media storage does not exist");
                Log.d(LOG_TAG, "---");
            }
        }
        else {
            Log.d(LOG_TAG, "Required media storage is present");
            Log.d(LOG_TAG, "--- : " + tempDir.getAbsolutePath());
        }
    }

    public static void testCheckMedia(boolean test_bool){
        checkMediaOutput(test_bool);
    }

    public static File testGetMediaOutputFile(boolean test_bool){
        return getOutputMediaFile(test_bool);
    }

    /**
     * Only builds the destination path and creates its directory; no image data is written here.
     */
    public static File saveApiReturnedImage(boolean saveFlag){
        return getOutputMediaFile(saveFlag);
    }

    private static File getInternalStorageFile(Context ctx){

        // Get internal storage directory
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // getFilesDir() returns an existing app-private directory, so no directory has to be
        // created.
        return new File(ctx.getFilesDir() + File.separator +"internal_" + timeStamp + ".png");
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream. Returns false when an
     * IOException stopped the copy, so dst may be missing or partly written.
     */
    public static boolean copyImageFile(File src, File dst) {

        String LOG_TAG = "BitmapUtils - copyImageFile";
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

        } catch (IOException io_e) {
            Log.d(LOG_TAG, " IO Exception while copying returned image file");
            Log.d(LOG_TAG, " --- : " + io_e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns a new bitmap and leaves source unchanged; filtering is on. Rotating by 90 or 270
     * swaps width and height: 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotate(Bitmap source, float degrees) {

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
