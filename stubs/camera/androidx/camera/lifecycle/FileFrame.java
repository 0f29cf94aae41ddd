// Stand-in for CameraX (no camera exists under Robolectric): a camera frame made from an image file.
package androidx.camera.lifecycle;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/** A YUV_420_888 frame whose luminance plane holds the picture's grey levels, as a camera sensor gives them. */
final class FileFrame extends Image {
    private final int width;
    private final int height;
    private final Plane[] planes;

    FileFrame(Bitmap picture) {
        width = picture.getWidth();
        height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int grey = (((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000;
            luminance[i] = (byte) grey;
        }
        byte[] chroma = new byte[((width + 1) / 2) * ((height + 1) / 2)];
        java.util.Arrays.fill(chroma, (byte) 128);
        planes = new Plane[]{plane(luminance, width), plane(chroma, (width + 1) / 2), plane(chroma, (width + 1) / 2)};
    }

    private static Plane plane(byte[] data, int rowStride) {
        return new Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }
        };
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    /**
     * Reads the clock on each call, unlike Android's Image, whose timestamp is fixed per frame.
     */
    @Override public long getTimestamp() { return System.nanoTime(); }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    /**
     * Does nothing, unlike Android's Image, which throws IllegalStateException once closed.
     */
    @Override public void close() { }
}
