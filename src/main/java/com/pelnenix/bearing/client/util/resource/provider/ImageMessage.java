package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * The payload of a message to the download queue (ImageRequestConsumer): the image to download,
 * what to do with it afterwards, and whether the result should carry the decoded bitmap.
 */
public class ImageMessage {

    /**
     * The image to download; its url is fetched and saved to its asset path.
     */
    public ILoadable loadable;

    /**
     * Passed on with the request to the handler of the result, may be null.
     */
    public IDrawableProcessor processor;

    /**
     * True when the result message should hold the bitmap decoded from the saved file.
     */
    public boolean inflateBitmap;
}
