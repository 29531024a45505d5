/*
 * A FrameLayout that pairs an image with a progress bar. It looks up both children once inflation
 * finishes, and onResourceReady hides the progress bar and shows the image. findViews is the hook
 * that subclasses extend to find more children. The getters return null until onFinishInflate has
 * run, and onResourceReady needs both fields set.
 */
package com.pelnenix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnenix.appSr1E4rJug1.R;

public class PendingImageLayout extends FrameLayout {

    private ImageView mainImageView;

    private ProgressBar progressBar;

    public PendingImageLayout(Context context) {
        this(context, null);
    }

    public PendingImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PendingImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PendingImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The progress bar id comes from the polling SDK's R class, not the app's, so the inflated
     * layout must use that id.
     */
    protected void findViews() {
        mainImageView = (ImageView) findViewById(R.id.image_view);
        progressBar = (ProgressBar) findViewById(com.cvent.pollingsdk.R.id.progress_bar);
    }

    /**
     * Swaps the spinner for the image once the image has arrived; the spinner is GONE, so it takes
     * no space.
     */
    public void onResourceReady() {
        progressBar.setVisibility(GONE);
        mainImageView.setVisibility(VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    public ImageView getImageView() {
        return mainImageView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
