/*
 * Picasso transformation that resizes a bitmap to a fixed width, 500 by default, keeping its
 * aspect ratio.
 */
package com.branetra.news.utils.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ScaleUpImageTransformation implements Transformation {

    public static final String TAG = "ScaleUpImageTransformation";

    private int mFixedWidth = 500;

    public ScaleUpImageTransformation() {
    }

    public ScaleUpImageTransformation(int requiredWidth) {
        mFixedWidth = requiredWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        // A 250x100 source gives scale 2.0 and a 500x200 result. Wider sources shrink the same
        // way, and the height is truncated.
        double scale = mFixedWidth / (double) width;
        Bitmap result = Bitmap.createScaledBitmap(source, mFixedWidth, (int) (height * scale), false);

        // Picasso expects a replaced source bitmap to be recycled.
        if (result != source) {
            source.recycle();
        }

        return result;
    }

    @Override
    public String key() {
        return "scaleUp()";
    }
}
