// Stand-in for Glide's RequestBuilder (not served here): decodes the file and sets it on the view,
// or the error drawable when the file can't be read.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

public final class RequestBuilder {
    private final String path;
    private RequestOptions options;
    private int errorId;

    RequestBuilder(String path) {
        this.path = path;
    }

    public RequestBuilder apply(RequestOptions options) { this.options = options; return this; }
    public RequestBuilder transition(DrawableTransitionOptions transition) { return this; }
    public RequestBuilder error(int drawableId) { errorId = drawableId; return this; }
    public RequestBuilder signature(ObjectKey key) { return this; }

    public void into(ImageView view) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            if (errorId != 0) view.setImageResource(errorId);
            return;
        }
        view.setImageBitmap(options == null ? bitmap : options.transform(bitmap));
    }
}
