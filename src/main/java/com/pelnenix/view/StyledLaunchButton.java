package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * A launch button of the event guide's home: the launch item's icon above its display name, with a
 * lock on the icon while the item needs a sign-in the user has not done. Its children come from
 * the layout view_launch_button.
 */
public class StyledLaunchButton extends LinearLayout {

    private LaunchItem launchItem;
    private LoadableImageView icon;
    private TextView label;
    private View lock;

    public StyledLaunchButton(Context context) {
        super(context);
    }

    public StyledLaunchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The children are found only here. Until inflation finishes, icon, label and lock are null,
     * so setBitmapHandler and setLaunchItem must not be called before then.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (LoadableImageView) findViewById(R.id.launch_button_icon);
        label = (TextView) findViewById(R.id.launch_button_label);
        lock = findViewById(R.id.launch_button_lock);
    }

    /**
     * Sets the handler that loads the icon; without one the icon is loaded directly.
     */
    public void setBitmapHandler(ILoadableHandler handler) {
        icon.setBitmapHandler(handler);
    }

    /**
     * Shows the launch item: its icon, its display name and, when it needs a sign-in the user has
     * not done, the lock.
     */
    public void setLaunchItem(LaunchItem item) {
        launchItem = item;
        // item must not be null.
        label.setText(item.getDisplayName());
        setContentDescription(item.getDisplayName());
        // Sign-in is checked only when the item is set. A sign-in or sign-out made later shows
        // only after the item is set again.
        lock.setVisibility(item.isLocked() && !AuthenticationHelper.isAuthenticated() ? View.VISIBLE : View.GONE);

        ILoadable loadable = item.getLoadable(getResources());
        // With no loadable the icon is cleared, so a reused button does not keep an earlier item's
        // image.
        if (loadable == null) {
            icon.setImageDrawable(null);
        } else if (icon.getBitmapHandler() != null) {
            icon.setLoadable(loadable);
        } else {
            icon.load(loadable);
        }
    }

    /**
     * @return the launch item shown, or null before one is set
     */
    public LaunchItem getLaunchItem() {
        return launchItem;
    }
}
