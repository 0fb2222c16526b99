package com.mivorio.dev781143.app1025427;

/**
 * The styleable attribute arrays of the panels.
 */
final class StyleableIds {
    static final class Views {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
