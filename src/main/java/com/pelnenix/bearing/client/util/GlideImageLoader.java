/*
 * Starts Glide image loads into an ImageView or a Bitmap target and returns false when there was
 * nothing to load. Each method ignores an empty location and logs an IllegalArgumentException from
 * Glide as a warning instead of throwing it. The two loadImage methods pass their path through
 * BucketUtil.parseBucketFlag first, while loadImageFromAssetsFolder reads from the APK's assets
 * folder.
 */
package com.pelnenix.bearing.client.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;

public class GlideImageLoader {

    private static final String TAG = GlideImageLoader.class.getSimpleName();
    /**
     * Glide is bound to the view's own context, so the request follows the lifecycle of the screen
     * that owns the view.
     */
    public static boolean loadImage(ImageView imageView, String path){

        boolean success = false;
        if(!TextUtils.isEmpty(path)) {
            try {
                Glide.with(imageView.getContext())
                        .load(BucketUtil.parseBucketFlag(path))
                        .fitCenter()
                        .crossFade()
                        .into(imageView);
            } catch(IllegalArgumentException e){
                CCLogger.warn(TAG, "loadImage: " + e.getMessage());
            }
            // success is set after the catch, so any non-empty path returns true, even when Glide
            // threw.
            success = true;
        }

        return success;
    }


    /**
     * imageloadable must be non-null, since its URL is read before any check; the application
     * context is used because a SimpleTarget has no view.
     */
    public static boolean loadImage (SimpleTarget<Bitmap> target, ILoadable imageloadable){

        boolean success = false;
        if(!TextUtils.isEmpty(imageloadable.getAssetUrl())) {
            try {
                Glide.with(ApplicationDelegate.getContext())
                        .load(BucketUtil.parseBucketFlag(imageloadable.getAssetUrl()))
                        .asBitmap()
                        .fitCenter()
                        .into(target);
            } catch(IllegalArgumentException e){
                CCLogger.warn(TAG, "loadImage: " + e.getMessage());
            }
            success = true;
        }

        return success;
    }

    public static boolean loadImageFromAssetsFolder(ImageView imageView, ILoadable imageLoadable) {

        boolean success = false;
        if(!TextUtils.isEmpty(imageLoadable.getAssetPath())) {
            try{
                Glide.with(ApplicationDelegate.getContext())
                        .load(Uri.parse("file:///android_asset/" + imageLoadable.getAssetPath()))
                        .asBitmap()
                        .fitCenter()
                        .into(imageView);
                // Unlike in the loadImage methods, success is set inside the try, so a thrown
                // IllegalArgumentException returns false.
                success = true;
            }
            catch(IllegalArgumentException e){
                CCLogger.warn(TAG, "loadImageFromAssetsFolder: " + e.getMessage());
            }

        }
        return success;
    }
}
