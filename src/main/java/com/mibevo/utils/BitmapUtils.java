/*
 * Turns a bitmap into a flat byte array for the engine. It reads every pixel as a packed int and
 * splits it into four bytes, alpha first.
 */
package com.mibevo.utils;

import android.graphics.Bitmap;

/**
 * Bitmap conversions for frames sent to the conference engine.
 */
public class BitmapUtils {
    /**
     * @return the pixels row by row, 4 bytes each in A, R, G, B order
     */
    public static byte[] convertPixelsARGB(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            // Each cast keeps the low 8 bits of the shifted value, so 0x80112233 becomes 0x80,
            // 0x11, 0x22, 0x33.
            data[i * 4] = (byte) (color >>> 24);
            data[i * 4 + 1] = (byte) (color >> 16);
            data[i * 4 + 2] = (byte) (color >> 8);
            data[i * 4 + 3] = (byte) color;
        }
        return data;
    }
}
