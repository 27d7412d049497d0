package com.lannotra.suara.kucing.mp3.offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        // Prefers full 8-bit-per-channel ARGB decoding, which keeps alpha and quality at the cost
        // of memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
