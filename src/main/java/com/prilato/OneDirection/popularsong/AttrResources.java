package com.prilato.OneDirection.popularsong;

/**
 * The app's styleable attribute arrays, as aapt writes them into R.
 */
final class AttrResources {

    static final class AspectRatioStyleable {
        // 0 = dimension flags, 1 = height ratio, 2 = ratio parent id, 3 = width ratio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
