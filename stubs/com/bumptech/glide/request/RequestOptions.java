// Stand-in for Glide's RequestOptions (not served here).
package com.bumptech.glide.request;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * Holds one rounded-corner transformation, which transform applies directly to a bitmap.
 */
public final class RequestOptions {
    private final RoundedCorners transformation;

    private RequestOptions(RoundedCorners transformation) {
        this.transformation = transformation;
    }

    public static RequestOptions bitmapTransform(RoundedCorners transformation) {
        return new RequestOptions(transformation);
    }

    public Bitmap transform(Bitmap bitmap) {
        return transformation.transform(bitmap);
    }
}
