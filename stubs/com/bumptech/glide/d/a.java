// Stand-in for Glide's module interface under the short name the first commit calls
// (com.bumptech.glide.module.GlideModule in the served Glide 3.7.0). Glide calls applyOptions on the
// module named in the manifest; this hands the options that a(f_2) sets on to the GlideBuilder.
package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

public interface a extends GlideModule {

    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 options = new f_2();
        a(options);
        if (options.g != null) {
            builder.setDecodeFormat(options.g);
        }
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
