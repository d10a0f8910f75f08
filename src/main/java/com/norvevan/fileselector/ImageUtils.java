package com.norvevan.fileselector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class ImageUtils {
    // scales the bitmap to fit a maxWidth x maxHeight bitmap and centers it there
    static Bitmap fitBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null)
            throw new IllegalArgumentException("input bitmap is null");
        if (maxWidth <= 0)
            throw new IllegalArgumentException("maxWidth must be greater than zero");
        if (maxHeight <= 0)
            throw new IllegalArgumentException("maxHeight must be greater than zero");

        if (bitmap.getHeight() == maxHeight && bitmap.getWidth() == maxWidth)
            return bitmap;

        // The smaller of the width and height ratios makes the image fit inside both. For example,
        // 200x100 into 30x30 gives 0.15, drawn at 30x15, and into 100x50 gives 0.5.
        float scaleRatio = Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight());

        Matrix matrix = new Matrix();
        matrix.setScale(scaleRatio, scaleRatio);

        int scaledWidth = (int) (bitmap.getWidth() * scaleRatio);
        int scaledHeight = (int) (bitmap.getHeight() * scaleRatio);
        // Integer division happens before the float conversion, so odd gaps round down. For
        // example, (30-15)/2 = 7.
        float left = (maxWidth - scaledWidth) / 2;
        float top = (maxHeight - scaledHeight) / 2;

        // This is always a new ARGB_8888 bitmap at the target size, and any area the image does
        // not cover stays transparent.
        Bitmap targetBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.setMatrix(matrix);
        // the canvas is scaled, so the offsets are given in source bitmap pixels
        canvas.drawBitmap(bitmap, left / scaleRatio, top / scaleRatio, new Paint(Paint.FILTER_BITMAP_FLAG));

        return targetBitmap;
    }
}
