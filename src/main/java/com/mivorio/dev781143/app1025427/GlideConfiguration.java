package com.mivorio.dev781143.app1025427;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * PREFER_ARGB_8888 states a preference, which a decoder may still fall back from.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images with the ARGB_8888 format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
