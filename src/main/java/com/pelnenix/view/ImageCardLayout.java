package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * This class is a layout that holds an ImageView and a description
 * container laid out below it.
 */
public class ImageCardLayout extends LinearLayout {

    /**
     * Looked up in onFinishInflate; stays null until the inflated children are attached.
     */
    LinearLayout cardDescription;

    ImageView imageView;

    public ImageCardLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Attaching to this layout makes the inflated children direct children, so onFinishInflate
        // can find them by id.
        LayoutInflater.from(context).inflate(R.layout.custom_image_card_layout, this, true);
    }

    public ImageCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.custom_image_card_layout, this, true);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        /*
          If the height of the card description view and the height of the image view
          is greater than the height given to this layout, we must decrease
          the height of the image view.
         */
        measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The description is measured against the full height spec, not the space left below the
        // image.
        measureChildWithMargins(cardDescription, widthMeasureSpec, 0, heightMeasureSpec, 0);
        final int descriptionHeight = cardDescription.getMeasuredHeight();
        final int imageHeight = imageView.getMeasuredHeight();
        // Only when the two stacked heights overflow is the image measured again, with an AT_MOST
        // cap of the height left below the description so it may shrink but never grow.
        if (descriptionHeight + imageHeight > getMeasuredHeight()) {
            int imageViewHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight() - descriptionHeight),
                    MeasureSpec.AT_MOST);
            imageView.measure(widthMeasureSpec, imageViewHeightSpec);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int imageHeight = imageView.getMeasuredHeight();
        // The image starts at the top edge and keeps its measured height. Children are placed in
        // this layout's own coordinates, which start at 0.
        imageView.layout(0, 0, r - l, imageHeight);

        /*
          Prevent the card description from being laid out outside of its
          container by moving it up over the image so that the description
          can be viewed.
         */
        final int descriptionHeight = cardDescription.getMeasuredHeight();
        int descriptionTop = imageHeight;
        // Example: a height of 300, image 250, description 100 gives a top of 250, which is past
        // 200, so the description starts at 200 and overlaps the image by 50.
        if(descriptionTop > b - t - descriptionHeight) {
            descriptionTop = b - t - descriptionHeight;
        }
        cardDescription.layout(0, descriptionTop, r - l,
                descriptionTop + descriptionHeight);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both casts assume the inflated layout gives these ids a LinearLayout and an ImageView;
        // any other type throws ClassCastException here.
        cardDescription = (LinearLayout) findViewById(R.id.card_description_container);
        imageView = (ImageView) findViewById(R.id.imageView);
    }

}
