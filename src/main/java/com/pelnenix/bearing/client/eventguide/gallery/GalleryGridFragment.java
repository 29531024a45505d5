package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the gallery as two grids: organizer images always, and user images only when at least one
 * exists.
 */
public class GalleryGridFragment extends BaseGalleryFragment {

    private static final String TAG = GalleryGridFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    private BitmapHandlerFactory bitmapHandlerFactory;
    private FullScreenImageLoader loader;
    private final ArrayList<Asset> userImages = new ArrayList<>();
    private final ArrayList<Asset> organizerImages = new ArrayList<>();

    public ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }

        return bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Runs once per fragment instance; the lists are final and never cleared, so a second call
        // would duplicate every asset.
        splitUserImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader must exist before initializeGrid, which registers every asset with it and
        // uses it in click handlers.
        loader = new FullScreenImageLoader(getActivity(), getTableName(), getOid());
        ViewGroup gallery = (ViewGroup) view.findViewById(R.id.cc_event_guide_detail_photos);
        initializeGrid((GridLayout) gallery, organizerImages);
        // With no user images, the user section header and grid are hidden rather than left empty.
        if ( userImages.isEmpty()) {
            // We want to hide the header and this whole section if there are no user images found.
            getView().findViewById(R.id.cc_event_guide_detail_photos_section_header_event).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_event_guide_detail_photos_user).setVisibility(View.GONE);
        }
        else {
            ViewGroup userGallery = (ViewGroup) view.findViewById(R.id.cc_event_guide_detail_photos_user);
            initializeGrid((GridLayout) userGallery, userImages);
        }

    }

    /**
     * This method should only be called once, in onCreate().  It splits the set of images into the
     * {@link #userImages} and {@link #organizerImages} ArrayLists based on the {@link Asset#getAssetType()} function.
     * We put all non user type assets into the organizers array list.
     */
    private void splitUserImages() {
        List<Asset> images = getDetailImages();
        for ( Asset asset : images ) {
            // Only the exact type "IMAGE_USER" counts as a user image; any other value, including
            // null, goes to the organizer list.
            if ("IMAGE_USER".equals(asset.getAssetType())) {
                userImages.add(asset);
            }
            else {
                organizerImages.add(asset);
            }
        }
    }

    /**
     * This method takes a gridLayout and sizes it to use the total space available.
     * It first fetches the screen width, the default dimension for a picture,
     * and the padding set to it. Then, it uses those details to calculate the number of images
     * required to fill up the screen.
     * @param gallery the gallery to adjust column count for
     */
    private void sizeThumbnailsToScreenWidth(GridLayout gallery) {
        if(gallery != null) {
            DisplayMetrics displayMetrics = this.getActivity().getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;

            Resources res = this.getActivity().getResources();
            int thumbDim = res.getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
            int padding = res.getDimensionPixelSize(R.dimen.padding_standard) * 2;
            thumbDim += padding;
            // Each cell is the thumbnail size plus standard padding on both sides, e.g. 1080 px /
            // (96 + 2*16) = 8 columns.
            int numColumns = screenWidth / thumbDim;
            if(DEBUG) {
                CCLogger.log(TAG, String.format("sizeThumbnailsToScreenWidth: found %s rows", numColumns));
            }

            // One column less than fits is used; a screen narrower than two cells gives a count of
            // zero or less.
            gallery.setColumnCount(numColumns - 1);
        }
    }

    /**
     * This method instantiates the grid view of images.
     * @param grid to load images into
     * @param images - Assets to load the thumbnails for
     */
    private void initializeGrid(GridLayout grid, ArrayList<Asset> images) {
        int thumbRes = getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);

        for(Asset asset : images) {
            ILoadable thumbLoadable = asset.getThumbnailLoadable(thumbRes, thumbRes);
            LoadableImageView thumbView = (LoadableImageView) LayoutInflater.from(getActivity()).inflate(R.layout.view_gallery_thumb, grid, false);
            thumbView.setBitmapHandler(getBitmapHandler());
            thumbView.setLoadable(thumbLoadable);
            // The asset is stored as the view tag so the shared click logic can find which image
            // was tapped.
            thumbView.setTag(asset);
            grid.addView(thumbView);

            loader.addAsset(asset);

            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Asset asset = (Asset) view.getTag();
                    loader.show(asset);
                }
            });
        }
        // Column count is set after the children are added, once per grid.
        sizeThumbnailsToScreenWidth(grid);
    }
}
