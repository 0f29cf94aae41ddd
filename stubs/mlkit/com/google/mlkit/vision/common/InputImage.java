// Stand-in for ML Kit (its decoder is an Android-only native library): only the members DeviceQrScanActivity calls.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/** The grey levels of a camera frame (the luminance plane of a YUV_420_888 image). */
public final class InputImage {
    final int width;
    final int height;
    final byte[] luminance;

    private InputImage(int width, int height, byte[] luminance) {
        this.width = width;
        this.height = height;
        this.luminance = luminance;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] grey = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                grey[row * width + column] = buffer.get(row * plane.getRowStride() + column * plane.getPixelStride());
            }
        }
        return new InputImage(width, height, grey);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A copy of the grey levels, row by row. */
    public byte[] getLuminance() {
        return luminance.clone();
    }
}
