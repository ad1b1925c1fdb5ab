package com.dorreren.intellitrailer;

import android.graphics.Bitmap;

public class BitmapScaler {

    // Scales the bitmap to the given width, its height in proportion
    public static Bitmap scaleToFitWidth(Bitmap b, int width) {
        float factor = width / (float) b.getWidth();
        return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
    }
}
