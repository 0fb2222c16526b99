package com.mivorio.dev781143.app1025427;

/**
 * The styleable attribute arrays of the view library.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
