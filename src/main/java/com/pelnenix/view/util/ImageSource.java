package com.pelnenix.view.util;

/**
 * Where an image comes from: a remote asset url and/or the name of an icon of the event's icon
 * pack. Made with {@link Builder}.
 */
public class ImageSource {

    private final String assetUrl;
    private final String iconName;

    /**
     * Both fields are final, so a source does not change after build. An empty builder gives a
     * source with both parts null.
     */
    private ImageSource(Builder builder) {
        this.assetUrl = builder.assetUrl;
        this.iconName = builder.iconName;
    }

    /**
     * @return the asset url, or null when the image has none
     */
    public String getAssetUrl() {
        return assetUrl;
    }

    /**
     * @return the icon name, or null when the image has none
     */
    public String getIconName() {
        return iconName;
    }

    /**
     * Collects the parts of an {@link ImageSource}; an empty string counts as none.
     */
    public static class Builder {
        private String assetUrl;
        private String iconName;

        public Builder assetUrl(String assetUrl) {
            this.assetUrl = emptyToNull(assetUrl);
            return this;
        }

        public Builder iconName(String iconName) {
            this.iconName = emptyToNull(iconName);
            return this;
        }

        /**
         * Each build copies the builder's current values, so a builder can be changed and built
         * again.
         */
        public ImageSource build() {
            return new ImageSource(this);
        }

        private static String emptyToNull(String value) {
            // Every getter then needs only a null check: an empty string set here reads back as
            // null.
            return value == null || value.isEmpty() ? null : value;
        }
    }
}
