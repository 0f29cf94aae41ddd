/*
 * Builds preview bitmaps for captured documents. decodeImage reads an image's size first and then
 * decodes it with power-of-two downsampling so it fits the target. pdfPage renders one page of a
 * PDF onto a white bitmap no larger than 1600 by 2200. Both throw IOException with a message meant
 * for the user when the file cannot be shown. Page carries the bitmap with the page actually
 * rendered and the total page count, for paging.
 */
package lk.kulunu.kulunupayguard.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

final class DocumentPreview {
    static final class Page {
        final Bitmap bitmap;
        final int index, count;
        Page(Bitmap bitmap, int index, int count) { this.bitmap = bitmap; this.index = index; this.count = count; }
    }

    static Bitmap decodeImage(File file, int target) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass only fills in the dimensions and allocates no pixel memory.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // Reject unreadable images and images with too many pixels to decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 100_000_000L)
            throw new IOException("This image cannot be previewed. Upload a supported image or PDF.");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles until both sides fit; for a 4000x3000 image and a target of 1000, sample 2 still
        // leaves width 2000 over target, while sample 4 gives 1000x750 and stops the loop.
        while (bounds.outWidth / options.inSampleSize > target || bounds.outHeight / options.inSampleSize > target)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException("This image cannot be previewed.");
        return bitmap;
    }

    static Page pdfPage(File file, int requested) throws IOException {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int count = renderer.getPageCount();
            if (count < 1) throw new IOException("The PDF has no pages.");
            // Out-of-range requests are clamped, so -1 becomes 0 and 10 on a 3-page PDF becomes 2.
            int index = Math.max(0, Math.min(requested, count - 1));
            try (PdfRenderer.Page page = renderer.openPage(index)) {
                // Scales to fit 1600x2200 and can enlarge small pages; a 612x792 page gets
                // min(2.614, 2.778) = 2.614 and renders at 1600x2071.
                float scale = Math.min(1600f / page.getWidth(), 2200f / page.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                        Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                // render draws only the page content, so the white fill gives pages without a
                // background an opaque backdrop.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The page, renderer and descriptor are closed as the try blocks exit, and the
                // bitmap stays usable afterwards.
                return new Page(bitmap, index, count);
            }
        }
    }
}
