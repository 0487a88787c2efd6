package com.syteza.htmlarchive;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 keeps full 8-bit alpha and colour channels when decoding.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
