package com.ralbedor.songs.beehits;

/**
 * Attribute arrays of the app's own views, read with obtainStyledAttributes.
 */
final class ViewResources {

    static final class Styleable {
        /**
         * Indexes: 0 aspectFlags, 1 heightRatio, 2 referenceView, 3 widthRatio, as
         * AspectRatioImageView reads them.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
