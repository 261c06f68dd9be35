package com.mivorio.dev750002.app913480;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Decoded images keep full ARGB_8888 color, trading memory for quality.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
}
