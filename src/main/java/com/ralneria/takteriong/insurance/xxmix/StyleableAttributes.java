package com.ralneria.takteriong.insurance.xxmix;

/**
 * The styleable attribute arrays of the app's custom views.
 */
final class StyleableAttributes {

    private StyleableAttributes() {
    }

    static final class SlidingPanelStyleable {

        /**
         * aspectScale, heightRatio, parentId, widthRatio: the index order AspectRatioImageView reads.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private SlidingPanelStyleable() {
        }
    }
}
