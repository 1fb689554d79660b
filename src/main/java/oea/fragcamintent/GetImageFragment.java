package oea.fragcamintent;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * First step of the flow. It gets an image from the camera or gallery, records it on the host
 * activity, and then asks the host for SelectAreaFragment, which needs an image.
 */
public class GetImageFragment extends Fragment implements View.OnClickListener {

    static final String LOG_TAG = "GetImageFragment";
    private Button btnTakePhoto, btnGallerySelect;
    static final int REQUEST_TAKE_PHOTO = 100000;
    static final int REQUEST_IMAGE_GALLERY = 102000;
    String subjectImagePath;
    Uri subjectImageUri;
    // what the host held before the camera launch, given back when no photo is taken
    private String previousPhotoPath;
    private Uri previousImageUri;

    static public Fragment newInstance(Context context) {

        return new GetImageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_get_image, null);
        btnTakePhoto = (Button) view.findViewById(R.id.btnTakePhoto);
        btnGallerySelect = (Button) view.findViewById(R.id.btnGallerySelect);
        btnTakePhoto.setOnClickListener(this);
        btnGallerySelect.setOnClickListener(this);
        ((ImageActivity) getActivity()).setActionBarTitle("Get Image");

        return view;
    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.btnTakePhoto:
                sendCameraIntent();
                break;
            case R.id.btnGallerySelect:
                sendGalleryIntent();
                break;
            default:
                break;
        }
    }

    public void sendCameraIntent(){

        Log.d(LOG_TAG, "inside sendCameraIntent");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        ImageActivity hostActivity = (ImageActivity) getActivity();
        // With no camera app installed, resolveActivity returns null and nothing is launched.
        if (takePictureIntent.resolveActivity(hostActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File subjectPhoto = null;
            try {

                subjectPhoto = getOutputMediaFile();
                Log.d(LOG_TAG, "testing getOutputMediaFile: " + subjectPhoto);
            } catch (Exception ex) {
                // Error occurred while creating the File
                Log.d(LOG_TAG, "Error in saving file: " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (subjectPhoto != null) {
                // The path is stored on the host before launch, because with EXTRA_OUTPUT the
                // camera writes the full-size image to this file and onActivityResult reads the
                // path back from the host. The host's earlier image is kept here for a cancel.
                previousPhotoPath = hostActivity.getCurrentPhotoPath();
                previousImageUri = hostActivity.getImageURI();
                subjectImageUri = Uri.fromFile(subjectPhoto);
                hostActivity.setImageURI(subjectImageUri);
                hostActivity.setCurrentPhotoPath(subjectImageUri.getPath());

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(subjectPhoto));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    public void sendGalleryIntent(){

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_IMAGE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ImageActivity hostActivity = (ImageActivity) getActivity();
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Orientation is checked on the saved file before the next screen loads it.
            ImageActivity.checkImageOrientation(hostActivity.getCurrentPhotoPath());
            Log.d(LOG_TAG, "check image path for activity: " + hostActivity.getCurrentPhotoPath());
            hostActivity.setImagePassState(ImageActivity.ImagePassState.TAKE_PHOTO);

        } else if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK) {

            try {
                // A gallery pick gives a URI rather than a file path. Failures such as null data
                // are only logged.
                Uri imageUri = data.getData();
                hostActivity.setImageURI(imageUri);
                Log.d(LOG_TAG, "Inside Gallery path: " + imageUri.toString());
                hostActivity.setImagePassState(ImageActivity.ImagePassState.IMAGE_PICK);
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Error with file retrieval: " + ex.toString());
                ex.printStackTrace();
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // No photo was taken, so the file set before launch was never written.
            hostActivity.setCurrentPhotoPath(previousPhotoPath);
            hostActivity.setImageURI(previousImageUri);
        }
        // This runs for every result, including cancel, so SelectAreaFragment opens with an
        // earlier image when no new one was taken; with no image at all the host alerts instead.
        hostActivity.jumpToSelectArea();
    }

    /**
     * Names end in .jpg, unlike the PNG files in BitmapUtils. Returns null only when CutPic cannot
     * be created. Names have one-second resolution.
     */
    private File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "CutPic");

        File mediaFile;
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("GetImageFragment", "Required media storage does not exist");
                return null;
            }
        }

        // Create a media file with a unique name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_"+ timeStamp + ".jpg");

        return mediaFile;
    }
}
