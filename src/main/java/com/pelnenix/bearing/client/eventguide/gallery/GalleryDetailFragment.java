package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.util.List;

/**
 * The gallery's default screen: the entity's images full screen, one a page, swiped through in
 * the grid's order. It opens at the image given by the argument "position" (the first without
 * it).
 */
public class GalleryDetailFragment extends BaseGalleryFragment {

    private static final String TAG = GalleryDetailFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    /**
     * The argument giving the index of the image to open at.
     */
    static final String POSITION = "position";

    private List<Asset> images;

    /**
     * Holds the pages' bitmap handler strongly; the image views keep it only softly.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance, so the pager's count stays fixed while it is shown.
        images = getDetailImages();
        // Kept in a field so the handler outlives the views' soft references for as long as the
        // fragment lives.
        bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.view_gallery_detail, container, false);
        // The adapter must be set before setCurrentItem; with no adapter the position is ignored.
        pager.setAdapter(new ImagePagerAdapter());
        int position = getArguments() != null ? getArguments().getInt(POSITION, 0) : 0;
        if (DEBUG) {
            CCLogger.log(TAG, "onCreateView", String.format("%s images of %s %s, opening %s", images.size(), getTableName(), getOid(), position));
        }
        // ViewPager clamps an out-of-range position to the last page.
        pager.setCurrentItem(position);
        return pager;
    }

    /**
     * One page per image: the full image of the device's density (":size" in its url).
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListLoadable image = new ListLoadable(BucketUtil.parseBucketFlag(images.get(position).getAsString("asset_url")));
            image.setIcon(false);
            LoadableImageView view = new LoadableImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setBitmapHandler(bitmapHandlerFactory.getBitmapHandler());
            view.setLoadable(image);
            // The adapter adds the page itself. destroyItem removes that same view, and
            // isViewFromObject matches by identity because the view is its own key.
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
