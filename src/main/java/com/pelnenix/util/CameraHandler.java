package com.pelnenix.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.BitmapTransformer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Class to create and manage Intent used to launch native camera.
 *
 */
public class CameraHandler {

    public static final String TAG = CameraHandler.class.getSimpleName();

    // singleton instance
    private static CameraHandler instance;

    /**
     * Replaced on every getInstance call so intents and results use the current activity.
     */
    private FragmentActivity activity;

    /**
     * Path of the last file created for camera output. It survives getInstance calls and can be
     * restored from savedCameraFile, because a camera result may come back without data.
     */
    private String cameraFilePath;

    /**
     * Public, so instances made here are separate from the shared one.
     */
    public CameraHandler(FragmentActivity activity) {
        this.activity = activity;
        cameraFilePath = null;

    }

    public static CameraHandler getInstance(FragmentActivity activity) {
        return getInstance(activity, null);
    }

    public static CameraHandler getInstance(FragmentActivity activity, String savedCameraFile) {

        // create a new instance if needed, or update the activity
        if(instance == null){
            instance = new CameraHandler(activity);
        }else{
            instance.activity = activity;
        }

        // A null or empty saved path keeps whatever path is already stored.
        if(!TextUtils.isEmpty(savedCameraFile)){
            instance.cameraFilePath = savedCameraFile;
        }


        return instance;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdir creates only the last level and its result is ignored; if the directory is still
        // missing, createTempFile throws and the caller returns null.
        if(!storageDir.exists()) {
            storageDir.mkdir();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recorded before the camera runs so handleActivityResult can locate the image.
        cameraFilePath = image.getAbsolutePath();

        return image;
    }

    /**
     * Create an intent to launch new camera activity.
     * @return intent used to launch native camera, or null if none can be created.
     */
    public Intent createTakePictureIntent() {

        if(activity == null){
            return null;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                return null;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                return takePictureIntent;
            }
        }

        return null;
    }
    /**
     * Create an intent to launch new camera activity.
     * @param enableCamera Whether or not to include an intent to open the phone's camera.
     * @param enableFileSelection Whether or not to include an intent to select an existing photo.
     * @return intent used to launch native camera, the file chooser, or a chooser between the two.
     */
    public Intent createFileChooserIntent(boolean enableCamera, boolean enableFileSelection) {

        Intent i;
        // Camera only, files only, or both. Both false falls into the combined chooser.
        if(enableCamera && !enableFileSelection){
            // create new camera only
            i = createTakePictureIntent();
        }else if(!enableCamera && enableFileSelection){
            // create file chooser only
            i = createChooserIntent();
        }else{
            //start a chooser with both.  This is also the default if both are false for some reason.
            Intent takePictureIntent = createTakePictureIntent();
            i = takePictureIntent != null ? createChooserIntent(takePictureIntent) : createChooserIntent();
        }


        // include a file chooser for every cases
        Intent openableIntent = createOpenableIntent("image/*");
        // The openable intent is attached in every case. It is skipped only when camera-only
        // creation returned null.
        if(i != null) {
            i.putExtra(Intent.EXTRA_INTENT, openableIntent);
        }

        return i;
    }

    /**
     * Create a chooser
     */
    private Intent createChooserIntent(Intent... intents){
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        // With no arguments this is an empty array, so the chooser offers only its EXTRA_INTENT
        // target.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);

        // Needs a non-null activity; the callers here do not check for one.
        chooser.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.universal_choose_photo));

        return chooser;
    }

    private Intent createOpenableIntent(String mimeType) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        i.setType(mimeType);
        return i;
    }

    public static Bitmap openCameraFileAsBitmap(Uri uri) {
        Bitmap bitmap = null;

        if(uri != null) {
            // Only the path component of the Uri is used.
            bitmap = BitmapTransformer.getSizedBitmap(uri.getPath());
        }

        return bitmap;
    }

    /**
     * Returns the picked content Uri, the camera file path as a Uri, or null when the result is
     * not RESULT_OK or no image can be found.
     */
    public Uri handleActivityResult(int resultCode, Intent data) {
        Uri selectedImage = null;

        if (DebugConstants.DEBUG) {
            CCLogger.log (TAG, "handleActivityResult", String.format("resultCode = %s, intent = %s, mCameraFilePath = %s", resultCode, data, cameraFilePath));
        }

        if (resultCode == activity.RESULT_OK) {


            if(data == null) {
                selectedImage = null;
            } else {
                selectedImage = data.getData();
            }

            if(DebugConstants.DEBUG) {
                CCLogger.log (TAG, "handleActivityResult", String.format("selected image file url = %s",selectedImage != null ? selectedImage.toString(): "NONE"));
            }


            // No data Uri means a camera capture, so the stored file path is used.
            if(selectedImage == null) {

                // Returns null only when there is no stored camera path.
                if(cameraFilePath == null || (selectedImage = Uri.parse(cameraFilePath)) == null) {
                    if (DebugConstants.DEBUG) {
                        CCLogger.log(TAG, "handleActivityResult", "no captured image URI");
                    }

                    return null;
                }

                // update the photo stream
                File file = new File(cameraFilePath);
                //Check the results
                if (file.exists()) {
                    // The gallery scan is broadcast only if the camera actually wrote the file.
                    selectedImage = Uri.fromFile(file);

                    //Notify Gallery about new picture
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, selectedImage);
                    activity.sendBroadcast(mediaScanIntent);
                }

                activity.getContentResolver().notifyChange(selectedImage, null);


                // The returned Uri is parsed from the plain path. The stored path is kept in this
                // branch.
                selectedImage = Uri.parse(cameraFilePath);

            }else {
                if(DebugConstants.DEBUG) {
                    CCLogger.log (TAG, "handleActivityResult", String.format("selectedImage url = %s",selectedImage.toString()));
                }

                // clear the current url, as it's not needed anymore
                cameraFilePath = null;
            }



        }


        return selectedImage;

    }


}
