package com.mivorio.dev137436.app234805;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration module that makes ARGB_8888 the default decode format.
 */

public class GlideConfiguration implements GlideModule {

   /**
    * Every Glide load prefers decoding at four bytes per pixel, giving full alpha and colour at a
    * higher memory cost.
    */
   @Override
   public final void applyOptions(Context context, GlideBuilder builder) {
       // This will be applied to all images displayed with Glide.
       builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);

   }

   @Override
   public void registerComponents(Context context, Glide glide) {
   }

}
