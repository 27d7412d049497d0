package com.lannotra.suara.kucing.mp3.offline;

/**
 * Attribute sets of the app's own views.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleables {

        /**
         * aspect_match, aspect_ratio_height, aspect_ratio_source, aspect_ratio_width: the
         * indices AspectRatioImageView reads.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
