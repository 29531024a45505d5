package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageMessage;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.WeakReference;

/**
 * Turns loadables into drawables. An image that is at hand (a resource, a bundled asset or a file
 * downloaded before) is returned at once; any other is downloaded from its url to its local path,
 * and the view is given the image when the download ends. Until then the fallback of a
 * SizedLoadable is shown.
 */
public class BitmapHandler implements ILoadableHandler {

    private static final String TAG = BitmapHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;

    private final Context context;
    private final LocalLoadableProvider localProvider;

    /**
     * @param context any context; only its application context is kept
     */
    public BitmapHandler(Context context) {
        // Keeping only the application context means pending downloads and cached handlers never
        // hold an activity alive.
        this.context = context.getApplicationContext();
        this.localProvider = new LocalLoadableProvider();
    }

    /**
     * Returns the image of the loadable when it is at hand. Otherwise the download is started and
     * the fallback image, if any, is returned; the view, when given and still showing this
     * loadable, gets the image once it has been downloaded.
     *
     * @param loadable the image to show
     * @param view     the view that shows it, or null
     * @param extra    not used
     * @return the drawable to show now, or null when nothing is at hand yet
     */
    @Override
    public Drawable load(ILoadable loadable, LoadableImageView view, Object extra) {
        if (loadable == null) {
            return null;
        }
        // Local images come first. A download starts only when nothing is on the device.
        Drawable drawable = drawableFromLocal(loadable);
        if (drawable == null) {
            // Started even with a null view, so the file is on the device for the next call.
            download(loadable, view);
            if (loadable instanceof SizedLoadable && ((SizedLoadable) loadable).getFallback() != null) {
                // Only decodes the fallback and never starts a download for it. Whatever is not
                // already local, or a loadable that is not a SizedLoadable, gives null.
                drawable = drawableFromLocal(((SizedLoadable) loadable).getFallback());
            }
        }
        return drawable;
    }

    /**
     * Makes sure the image is stored locally, downloading it when it is not, with no view to
     * update.
     *
     * @param loadable the image to fetch
     * @param extra    not used
     */
    public void load(ILoadable loadable, Object extra) {
        load(loadable, null, extra);
    }

    /**
     * @param current the drawable a view shows now
     * @param active  the loadable the view last asked for
     * @return true when the view shows nothing yet or has not asked for anything yet
     */
    public static boolean shouldReloadImage(Drawable current, ILoadable active) {
        return current == null || active == null;
    }

    /**
     * @return the drawable of a resource, bundled asset or existing local file, tinted when the
     *         loadable has a tint; null when the image is not at hand
     */
    private Drawable drawableFromLocal(ILoadable loadable) {
        Drawable drawable = null;
        int width = 0;
        int height = 0;
        // Any other loadable keeps 0 x 0, which decodes the full image.
        if (loadable instanceof SizedLoadable) {
            width = ((SizedLoadable) loadable).getWidth();
            height = ((SizedLoadable) loadable).getHeight();
        }

        // A resource id wins over any path.
        if (loadable.getId() != 0) {
            try {
                drawable = context.getResources().getDrawable(loadable.getId());
                if (loadable.isTinted()) {
                    // Drawables from the same resource share state, so without mutate() the filter
                    // would tint every other use of this resource.
                    drawable = drawable.mutate();
                    drawable.setColorFilter(loadable.getThemedTintColor(), PorterDuff.Mode.MULTIPLY);
                }
            } catch (Resources.NotFoundException e) {
                CCLogger.warn(TAG, "drawableFromLocal", "Unable to load resource for loadable = " + loadable);
            }
        } else {
            // The fallback is left out on purpose. If a missing image came back as its fallback,
            // load would take it as found and never download the real one.
            Bitmap bitmap = localProvider.decodeWithoutFallback(loadable, width, height);
            if (bitmap != null) {
                drawable = DrawableTintingUtil.tintDrawable(loadable, new BitmapDrawable(context.getResources(), bitmap));
            }
        }
        return drawable;
    }

    /**
     * Has the image downloaded from its url to its local path by the RemoteLoadableProvider, unless
     * it is bundled or has no url or path. When the download ends, the view, if it still shows this
     * loadable, is given the image.
     */
    private void download(final ILoadable loadable, LoadableImageView view) {
        final String url = loadable.getAssetUrl();
        final String path = loadable.getAssetPath();
        // Bundled images cannot be fetched, and without both url and path there is nothing to
        // fetch or nowhere to keep it.
        if (loadable.isBundled() || TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return;
        }
        if (DEBUG) {
            CCLogger.log(TAG, "download", String.format("fetching %s to %s", url, path));
        }

        // The view is held weakly so a running download does not keep a discarded view, and its
        // activity, in memory.
        final WeakReference<LoadableImageView> viewReference = new WeakReference<LoadableImageView>(view);
        ImageMessage message = new ImageMessage();
        // Fetched from the url for this screen density; told on the main thread when the download ends.
        message.loadable = new SizedLoadable(loadable, null, 0, 0) {
            @Override
            public String getAssetUrl() {
                return BucketUtil.parseBucketFlag(url);
            }

            @Override
            public void didFinishLoad(boolean success) {
                // Passes the result on to the wrapped loadable.
                super.didFinishLoad(success);
                LoadableImageView imageView = viewReference.get();
                // The view may show another image by now, e.g. after a list row was reused.
                if (success && imageView != null && imageView.getLoadable() == loadable) {
                    // Decoded from the original loadable, so its size and tint apply rather than
                    // the wrapper's.
                    Drawable drawable = drawableFromLocal(loadable);
                    if (drawable != null) {
                        imageView.setThemedImage(drawable);
                    }
                }
            }
        };
        RemoteLoadableProvider.getInstance().send(message);
    }
}
