/*
 * An ImageView that shows an ILoadable in one of three ways: from a drawable resource, from the
 * assets folder, or through a Glide request whose bitmap arrives later in LoadableImageTarget.
 * load stores the loadable before it starts any request. Each target copies that loadable when it
 * is created, so a result that arrives after the loadable was replaced is dropped. A separate
 * handler, held only through a SoftReference, supplies images when the theme is refreshed. With a
 * ListBitmapHandler the view uses the handler's default while it is paused, and activeLoadable
 * records what was chosen. setLoadable and setPaused(false) both go through refreshThemeValues.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.SoftReference;

public class LoadableImageView extends ImageView implements IThemeable {

    private static final String TAG = LoadableImageView.class.getSimpleName();

    /**
     * Last loadable passed to load or setLoadable; a Glide target's result is used only while its
     * own loadable is still this one.
     */
    ILoadable loadable;

    /**
     * The loadable chosen on the last handler refresh, and passed to
     * BitmapHandler.shouldReloadImage for the list-handler check; setLoadable resets it to null
     * before its forced refresh.
     */
    ILoadable activeLoadable;

    /**
     * Held softly, so the handler can be reclaimed under memory pressure; getBitmapHandler then
     * returns null and refreshThemeValues does nothing.
     */
    SoftReference<ILoadableHandler> handler;

    public LoadableImageView(Context context) {
        this(context, null);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns true only when a resource drawable was set or the asset or Glide loader reported
     * success. A null loadable, or a resource id that can't be found, leaves the current drawable
     * as it is and returns false.
     */
    public boolean load(ILoadable loadable) {
        boolean loaded = false;
        // Must be set before any request starts, because a new LoadableImageTarget copies this
        // field as its requested loadable.
        this.loadable = loadable;
        if (loadable != null) {
            if (loadable instanceof ResLoadable) {
                try {
                    // A missing id throws Resources.NotFoundException, which is caught below and
                    // logged, so load returns false.
                    Drawable drawable = getResources().getDrawable(loadable.getId());
                    tintDrawable(drawable);
                    setImageDrawable(drawable);
                    loaded = true;
                } catch (Resources.NotFoundException e) {
                    CCLogger.warn(TAG, "load", "Unable to load resource for loadable = " + loadable);
                }
            } else {
                // Bundled loadables load from assets with this view as the target; the rest go to
                // Glide through a fresh target whose callbacks apply the bitmap later.
                loaded = loadable.isBundled() ?
                        GlideImageLoader.loadImageFromAssetsFolder(this, loadable) :
                        GlideImageLoader.loadImage(new LoadableImageTarget(), loadable);
            }
        }
        return loaded;
    }

    /**
     * Reads the field, not a parameter, so load must store the loadable first; MULTIPLY scales
     * each color channel by the tint color.
     */
    private void tintDrawable(final Drawable drawable) {
        if (loadable.isTinted()) {
            drawable.setColorFilter(loadable.getThemedTintColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Doesn't load the image itself: the image comes from the handler through a forced refresh, so
     * nothing changes if no handler is set.
     */
    public void setLoadable(ILoadable loadable) {
        this.loadable = loadable;
        this.activeLoadable = null;
        refreshThemeValues(true);
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = new SoftReference<ILoadableHandler>(handler);
    }

    public ILoadableHandler getBitmapHandler() {
        return handler != null ? handler.get() : null;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("loadable=" + (getLoadable() != null ? getLoadable().toString() : "null"));
        builder.append("}");
        return super.toString() + builder.toString();
    }

    /**
     * Pausing does nothing here; unpausing redraws and runs a non-forced theme refresh.
     */
    public void setPaused(boolean paused) {
        if (!paused) {
            invalidate();
            refreshThemeValues();
        }
    }

    /**
     * With a ListBitmapHandler, the handler's default is used while it is paused, and a forced
     * update passes null in place of the current drawable to the reload check. Any other handler
     * reloads the field loadable on every call.
     */
    public void refreshThemeValues(boolean forceThemeUpdate) {
        if (getBitmapHandler() != null) {
            if (getBitmapHandler() instanceof ListBitmapHandler) {
                ListBitmapHandler listHandler = (ListBitmapHandler)getBitmapHandler();
                ILoadable currentLoadable = (listHandler.isPaused() ? listHandler.getDefault() : loadable);
                if (BitmapHandler.shouldReloadImage(forceThemeUpdate ? null : getDrawable(), activeLoadable)) {
                    setImageDrawable(getBitmapHandler().load(currentLoadable, this, null));
                }
                // Recorded even when no reload happened, so the next check compares against the
                // loadable chosen on this pass.
                activeLoadable = currentLoadable;
            } else {
                activeLoadable = loadable;
                setImageDrawable(getBitmapHandler().load(loadable, this, null));
            }
        }
    }

    @Override
    public void refreshThemeValues() {
        refreshThemeValues(false);
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    ///////////
    /// Targets / handlers
    ///////////

    class LoadableImageTarget extends SimpleTarget<Bitmap> {

        /** The loadable this request was made for. */
        private final ILoadable requested = loadable;

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // A result for a loadable that the view has since replaced is dropped.
            if (requested != loadable) {
                return;
            }
            // Building the BitmapDrawable with the view's Resources sets its density from the
            // display before the loadable's tint is applied.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), resource);
            Drawable tintedDrawable = DrawableTintingUtil.tintDrawable(loadable, bitmapDrawable);
            setImageDrawable(tintedDrawable);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // If there was a load error and the set errorDrawable is null, check to see if the
            // loadable, still the one requested, is a PendingLoadable with a fallback specified.
            // If so, load that.
            if (errorDrawable == null && requested == loadable && loadable instanceof PendingLoadable) {
                final ILoadable fallback = ((PendingLoadable) loadable).getFallback();
                if (fallback != null) {
                    // The fallback goes from assets straight into the view without a new target,
                    // so a failure there tries no further fallback.
                    GlideImageLoader.loadImageFromAssetsFolder(LoadableImageView.this, fallback);
                    return;
                }
            }

            // Any other failure goes to SimpleTarget's default handling.
            super.onLoadFailed(e, errorDrawable);
        }
    }
}
