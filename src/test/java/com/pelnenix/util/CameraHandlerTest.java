/*
 * Tests CameraHandler on a bare FragmentActivity. It checks the chooser intent built for picking
 * an image, with or without a camera entry, and how handleActivityResult turns a result into a
 * Uri. A camera activity with an ACTION_IMAGE_CAPTURE filter is registered in the shadow package
 * manager so that the capture intent resolves; before that, no camera app exists.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {

    @Test
    public void thePickerOffersTheCameraOnlyWhenOneIsThereAndAlwaysTheImageFiles() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraHandler handler = CameraHandler.getInstance(activity);

        // With the first flag on and the second off, the absence of a camera app gives no intent
        // at all; with both flags on, a chooser still comes back but with no extra entries.
        assertNull("no camera app", handler.createFileChooserIntent(true, false));
        assertEquals(0, handler.createFileChooserIntent(true, true).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Intent files = handler.createFileChooserIntent(false, true);
        assertEquals(Intent.ACTION_CHOOSER, files.getAction());
        assertEquals("Choose a photo", files.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(0, files.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // The chooser wraps an ACTION_OPEN_DOCUMENT intent that is limited to openable images.
        Intent openable = files.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openable.getAction());
        assertEquals("image/*", openable.getType());
        assertTrue(openable.hasCategory(Intent.CATEGORY_OPENABLE));

        registerACamera(activity);
        // Once a camera resolves, the capture intent becomes the first extra entry of the chooser.
        Parcelable[] both = handler.createFileChooserIntent(true, true).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent camera = (Intent) both[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file must already exist as a .jpg before any photo is taken.
        assertTrue(output.toString(), new File(output.getPath()).isFile() && output.getPath().endsWith(".jpg"));
    }

    private static void registerACamera(Activity activity) throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents resolve only against filters that include CATEGORY_DEFAULT, so the
        // filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity is added before its filter, because the filter is attached to an activity
        // that is already known.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    @Test
    public void aResultGivesThePickedImageOrThePhotoTakenAndNothingWhenCancelled() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        registerACamera(activity);
        CameraHandler handler = CameraHandler.getInstance(activity);
        // The handler keeps the output file of this capture intent, and a later RESULT_OK without
        // data returns that file.
        Uri output = handler.createTakePictureIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes its photo to the file it was given.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            // Writes a 40 by 30 PNG into the .jpg path; openCameraFileAsBitmap has to decode it,
            // which the width check below confirms.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A cancelled result gives null even though the photo file exists.
        assertNull("cancelled", handler.handleActivityResult(Activity.RESULT_CANCELED, null));
        // RESULT_OK with no data returns the taken photo's file and also sends a media scanner
        // broadcast for it.
        Uri taken = handler.handleActivityResult(Activity.RESULT_OK, null);
        assertEquals(output.getPath(), taken.getPath());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        Bitmap photo = CameraHandler.openCameraFileAsBitmap(taken);
        assertEquals(40, photo.getWidth());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A result that carries a data Uri returns that Uri unchanged.
        assertEquals(picked, handler.handleActivityResult(Activity.RESULT_OK, new Intent().setData(picked)));

        // A camera may answer with an empty intent: with no photo asked for, there is none.
        assertNull(new CameraHandler(activity).handleActivityResult(Activity.RESULT_OK, new Intent()));
    }
}
