package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * One image waiting in, or going through, the download queue. Result and status messages carry
 * it back, so the handler of the result knows which image it was and what to do with it.
 */
public class LoadableRequest {

    /**
     * Result messages carry this same object back, so the result handler can tell which image
     * finished.
     */
    private final ILoadable loadable;

    /**
     * What to do with the image once downloaded, may be null; read by the handler of the result
     * in this package.
     */
    final IDrawableProcessor processor;

    /**
     * Not a constructor argument, so no bitmap is decoded unless setInflateBitmap(true) is called.
     */
    private boolean inflateBitmap;

    /**
     * @param loadable  the image to download
     * @param processor what to do with it once downloaded, may be null
     */
    public LoadableRequest(ILoadable loadable, IDrawableProcessor processor) {
        this.loadable = loadable;
        this.processor = processor;
    }

    /**
     * @return the image to download
     */
    public ILoadable getLoadable() {
        return loadable;
    }

    /**
     * @return true when the result should hold the decoded bitmap
     */
    public boolean isInflateBitmap() {
        return inflateBitmap;
    }

    /**
     * @param inflateBitmap true when the result should hold the decoded bitmap
     */
    public void setInflateBitmap(boolean inflateBitmap) {
        this.inflateBitmap = inflateBitmap;
    }
}
