// Part of the stand-in for HMS Core's face detector service: finds faces as connected blobs of
// skin-coloured pixels (YCbCr ranges) and returns their boxes as {left, top, width, height}, each
// followed by what device.FaceFeatureFinder reads inside it (head angles X, Y, Z, left and right eye
// open, smiling).
package com.huawei.hms.ml.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import device.FaceFeatureFinder;

final class SkinBlobFinder {
    private final boolean[] skin;
    private final byte[] luma;
    private final int width;
    private final int height;

    private SkinBlobFinder(boolean[] skin, byte[] luma, int width, int height) {
        this.skin = skin;
        this.luma = luma;
        this.width = width;
        this.height = height;
    }

    private static boolean isSkin(int y, int cb, int cr) {
        return y > 40 && cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
    }

    static SkinBlobFinder fromNv21(byte[] nv21, int width, int height) {
        boolean[] skin = new boolean[width * height];
        for (int row = 0; row < height; row++) {
            int chroma = width * height + (row / 2) * width;
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xFF;
                int v = nv21[chroma + (col & ~1)] & 0xFF;
                int u = nv21[chroma + (col & ~1) + 1] & 0xFF;
                skin[row * width + col] = isSkin(y, u, v);
            }
        }
        return new SkinBlobFinder(skin, nv21, width, height);
    }

    static SkinBlobFinder fromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] skin = new boolean[width * height];
        byte[] luma = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xFF;
            int g = (pixels[i] >> 8) & 0xFF;
            int b = pixels[i] & 0xFF;
            int y = (int) (0.299 * r + 0.587 * g + 0.114 * b);
            int cb = (int) (128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
            int cr = (int) (128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
            skin[i] = isSkin(y, cb, cr);
            luma[i] = (byte) y;
        }
        return new SkinBlobFinder(skin, luma, width, height);
    }

    /**
     * Blobs of at least 1/400 of the frame (and 16 pixels) that fill 40% or more of their box,
     * with a box no more than 2.5 times as tall as wide or the other way round; rotation is the
     * clockwise turn (degrees) that makes the frame upright.
     */
    List<float[]> find(int rotation) {
        List<float[]> faces = new ArrayList<>();
        boolean[] seen = new boolean[this.skin.length];
        int[] stack = new int[this.skin.length];
        int minArea = Math.max(16, this.skin.length / 400);
        for (int start = 0; start < this.skin.length; start++) {
            if (!this.skin[start] || seen[start]) {
                continue;
            }
            int left = this.width, top = this.height, right = -1, bottom = -1, area = 0, size = 0;
            stack[size++] = start;
            seen[start] = true;
            while (size > 0) {
                int p = stack[--size];
                int x = p % this.width;
                int y = p / this.width;
                area++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                int[] next = {x > 0 ? p - 1 : -1, x < this.width - 1 ? p + 1 : -1,
                        y > 0 ? p - this.width : -1, y < this.height - 1 ? p + this.width : -1};
                for (int n : next) {
                    if (n >= 0 && this.skin[n] && !seen[n]) {
                        seen[n] = true;
                        stack[size++] = n;
                    }
                }
            }
            int boxWidth = right - left + 1;
            int boxHeight = bottom - top + 1;
            if (area >= minArea && area * 10 >= boxWidth * boxHeight * 4
                    && boxWidth * 5 >= boxHeight * 2 && boxHeight * 5 >= boxWidth * 2) {
                float[] f = FaceFeatureFinder.read(this.luma, this.width, new Rect(left, top, right + 1, bottom + 1), rotation);
                faces.add(new float[]{left, top, boxWidth, boxHeight, f[0], f[1], f[2], f[3], f[4], f[5]});
            }
        }
        return faces;
    }
}
