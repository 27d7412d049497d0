// Stand-in for Glide's builder under the short name the first commit calls (GlideBuilder in the
// served Glide 3.7.0): g is its decode format, handed on to GlideBuilder.setDecodeFormat by d.a.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    public DecodeFormat g;
}
