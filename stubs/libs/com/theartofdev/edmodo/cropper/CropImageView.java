// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper is
// not served on Maven Central). It shows the image; the crop window is the whole image, as it has no
// handles to drag, and cropping cuts that window out of the bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {
    private final ImageView imageView;
    private Bitmap bitmap;
    private final Rect cropRect = new Rect();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            cropRect.setEmpty();
        }
        imageView.setImageBitmap(bitmap);
    }

    /** The corners of the crop window in image pixels: top-left, top-right, bottom-right, bottom-left (x, y each). */
    public float[] getCropPoints() {
        return new float[]{
                cropRect.left, cropRect.top,
                cropRect.right, cropRect.top,
                cropRect.right, cropRect.bottom,
                cropRect.left, cropRect.bottom};
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }
}
