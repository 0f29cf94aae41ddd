/*
 * Holds the fixed download address of the Guard app package and offers two uses of it. qr renders
 * the address as a 768×768 black-and-white QR bitmap, and requireAvailable checks with a HEAD
 * request that the server answers for that address with the expected size and type. The two
 * methods share only the constants; neither calls the other.
 */
package lk.kulunu.kulunupayguard.manager;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

final class GuardDownload {
    private static final String GUARD_APK_URL =
            "https://api.vendor.example/downloads/guard-53b53a2d3e0e50c2e8fd069e8209d9e0df8984df74c4dc4524f8aefb0f5d80b6.apk";
    /**
     * Exact byte length the server must report for the file.
     */
    private static final long GUARD_APK_SIZE = 36080589L;
    private static final String GUARD_APK_TYPE = "application/vnd.android.package-archive";

    private GuardDownload() { }

    static Bitmap qr() throws WriterException {
        // A margin of 4 keeps a quiet border around the code, and error correction level M lets it
        // still scan when partly damaged.
        var matrix = new QRCodeWriter().encode(GUARD_APK_URL, BarcodeFormat.QR_CODE, 768, 768,
                Map.of(EncodeHintType.MARGIN, 4, EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
        var pixels = new int[768 * 768];
        for (int y = 0; y < 768; y++) {
            // Pixels are stored row by row at y * 768 + x, the layout createBitmap reads, black
            // where the matrix bit is set.
            for (int x = 0; x < 768; x++) pixels[y * 768 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, 768, 768, Bitmap.Config.ARGB_8888);
    }

    /** Checks with a HEAD request that the download exists with the expected size and type. */
    static void requireAvailable() throws IOException {
        var connection = (HttpURLConnection) new URL(GUARD_APK_URL).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so a 3xx answer fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            // Asks any cache along the way for a fresh answer.
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Any other status, length or content type counts as unavailable; the type is compared
            // exactly, so extra parameters such as a charset fail.
            if (connection.getResponseCode() != 200
                    || connection.getContentLengthLong() != GUARD_APK_SIZE
                    || !GUARD_APK_TYPE.equals(connection.getContentType())) {
                throw new IOException("The Guard download is not available.");
            }
        } finally {
            // The connection is released whether the check passes or throws.
            connection.disconnect();
        }
    }
}
