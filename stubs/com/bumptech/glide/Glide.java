// Stand-in for the Glide image loader (not served here). It does the work the app asks of it at
// once: decode the image file at the path, apply the transformation, and set it on the view.
package com.bumptech.glide;

import android.view.View;

public final class Glide {
    private Glide() {}

    public static Glide with(View view) {
        return new Glide();
    }

    public RequestBuilder load(String path) {
        return new RequestBuilder(path);
    }
}
