package com.pelnenix.bearing.client.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.StyledLaunchButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an interface to the data model for Launch Buttons. It lazily loads the viewable
 * Launch Items and inflates {@link com.pelnenix.view.StyledLaunchButton StyledLaunchButton} views for them.
 */
public class LaunchButtonDataSource {
    private static final String TAG = LaunchButtonDataSource.class.getSimpleName();
    
    List<?> launchItems;
    /**
     * A weak reference lets the handler be collected; a collected handler simply leaves buttons
     * without it.
     */
    WeakReference<ILoadableHandler> handler;
    
    public LaunchButtonDataSource() {
        super();
    }
    
    public LaunchButtonDataSource(final ILoadableHandler handler) {
        super();
        setBitmapHandler(handler);
    }
    
    /**
     * In order to support various ILoadable ui objects we set a weak ref to the provided IloadableHandler here.
     * @param loadableHandler
     */
    private void setBitmapHandler(final ILoadableHandler loadableHandler){
        handler = new WeakReference<>(loadableHandler);
    }
    
    private ILoadableHandler getBitmapHandler(){
        return handler == null ? null : handler.get();
    }
    
    /**
     * Dereferences the internal list of launch items so they are reloaded on next access.
     */
    public void clear() {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "clear: ");
        }
        // This assignment is not synchronized, unlike getLaunchItems, so a concurrent load can
        // repopulate the list just after it is cleared.
        launchItems = null;
    }
    
    /**
     * Get all viewable LaunchItems from the DataBase. If loading fails with a NullPointerException, it logs a warning
     * and returns an empty list.
     */
    public synchronized List<?> getLaunchItems() {
        try {
            if (launchItems == null) {
                launchItems = LaunchItem.getAllViewableItems();
            }
        } catch (NullPointerException ex) {
            CCLogger.warn(TAG, "Launch items have been cleared and are likely being updated during sync. To prevent an error further up the calling stack, returning an empty list.");
            return new ArrayList<LaunchItem>();            
        }
        return launchItems;
    }

    /**
     * Inflates and sets a provided LaunchItem on a LaunchButton and returns it.
     */
    public View inflateItem(LaunchItem theLaunchItem, ViewGroup theParent) {
        View launchButtonLayout = null;
        if (theLaunchItem != null && theParent != null) {
            launchButtonLayout = LayoutInflater.from(theParent.getContext()).inflate(R.layout.view_launch_button, theParent, false);
            StyledLaunchButton launchButton = (StyledLaunchButton) launchButtonLayout.findViewById(R.id.cc_event_guide_launch_button);
            // Clicks go to the context only when it implements OnClickListener; otherwise the
            // button is not clickable.
            if (theParent.getContext() instanceof View.OnClickListener) {
                launchButton.setOnClickListener((View.OnClickListener) theParent.getContext());
            } else {
                CCLogger.warn(TAG, "inflateItem", "parent context not onClickListener.  LaunchButton will not be clickable. parent=" + (null == theParent.getContext() ? null : theParent.getContext().getClass().toString()));
            }
            // getBitmapHandler is read twice, so the handler can be collected in between and null
            // then passed.
            if(getBitmapHandler() != null){
                launchButton.setBitmapHandler(getBitmapHandler());
            }
            // Returns null when either argument is null.
            launchButton.setLaunchItem(theLaunchItem);
        }
        return launchButtonLayout;
    }
}
