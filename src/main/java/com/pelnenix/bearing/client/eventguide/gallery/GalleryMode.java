package com.pelnenix.bearing.client.eventguide.gallery;

/**
 * How the gallery shows an entity's images: as a grid of thumbnails, or one full image at a time.
 */
public enum GalleryMode {
    GRID,
    DETAIL;

    /**
     * @param mode a mode's name in any case, e.g. "grid"
     * @return the mode of that name, or null for an unknown or null name
     */
    public static GalleryMode fromString(String mode) {
        for (GalleryMode galleryMode : values()) {
            // equalsIgnoreCase(null) is false, so a null name returns null rather than throwing.
            if (galleryMode.name().equalsIgnoreCase(mode)) {
                return galleryMode;
            }
        }
        return null;
    }
}
