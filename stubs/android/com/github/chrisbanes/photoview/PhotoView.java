// Stand-in for PhotoView (no registry here serves the library): an ImageView, without zooming.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
