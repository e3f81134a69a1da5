/*
 * Glide module that changes only decoding: applyOptions asks for ARGB_8888 bitmaps, and
 * registerComponents adds nothing, leaving Glide's default loaders in place.
 */
package com.evretec.robot.sounds;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures Glide to prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
