package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;

/**
 * Sent by the download queue when an image has been downloaded and saved.
 */
public class ResultMessage {

    /**
     * The image decoded from the saved file; null when it was not asked for or could not be
     * decoded.
     */
    public Bitmap bitmap;

    /**
     * False when the request did not ask for the bitmap, so a null bitmap is no failure.
     */
    public boolean bitmapExpected = true;

    /**
     * The request this is the result of.
     */
    public LoadableRequest request;
}
