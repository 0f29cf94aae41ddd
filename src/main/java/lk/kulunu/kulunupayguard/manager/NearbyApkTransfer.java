/*
 * Streams a known-length input to a phone's sync service as SEND with the path and mode, DATA
 * frames of at most CHUNK bytes, and DONE, then reads the 8-byte reply. Each frame header is 4
 * ASCII bytes plus a little-endian 32-bit value. A source shorter or longer than total fails
 * before DONE is written, so the phone is never told the file is complete.
 */
package lk.kulunu.kulunupayguard.manager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.LongConsumer;

/** Pushes a file with the ADB sync protocol: SEND, DATA chunks, DONE, then the phone's OKAY or FAIL. */
final class NearbyApkTransfer {
    /** The sync protocol's largest DATA chunk. */
    private static final int CHUNK = 64 * 1024;
    /** rw-r--r-- regular file. */
    private static final int MODE = 0100644;

    private NearbyApkTransfer() {
    }

    /** Sends exactly `total` bytes, reporting the bytes sent after every chunk, all of them before the phone's answer. */
    static void send(InputStream source, long total, String remotePath, OutputStream syncOut, InputStream syncIn,
                     LongConsumer onSent) throws Exception {
        // For example, /data/local/tmp/a.apk becomes "/data/local/tmp/a.apk,33188", the octal mode
        // written in decimal.
        byte[] target = (remotePath + "," + MODE).getBytes(StandardCharsets.UTF_8);
        syncOut.write(header("SEND", target.length));
        syncOut.write(target);
        byte[] buffer = new byte[CHUNK];
        long sent = 0;
        while (sent < total) {
            // Reads never ask for more than total, so any bytes past the expected length stay
            // unread until the check after the loop.
            int n = source.read(buffer, 0, (int) Math.min(buffer.length, total - sent));
            if (n < 0) throw new EOFException("The file ended before all of it was sent.");
            syncOut.write(header("DATA", n));
            syncOut.write(buffer, 0, n);
            sent += n;
            onSent.accept(sent);
        }
        // One extra read after total bytes detects a source longer than promised.
        if (source.read() != -1) throw new IOException("The file is longer than expected.");
        // DONE's value is the file's modification time in Unix seconds.
        syncOut.write(header("DONE", (int) (System.currentTimeMillis() / 1000)));
        syncOut.flush();
        DataInputStream reply = new DataInputStream(syncIn);
        byte[] answer = new byte[8];
        reply.readFully(answer);
        String id = new String(answer, 0, 4, StandardCharsets.US_ASCII);
        int length = ByteBuffer.wrap(answer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if ("OKAY".equals(id)) return;
        // A FAIL length outside 0 to CHUNK counts as an unexpected reply, and no buffer of that
        // size is allocated.
        if ("FAIL".equals(id) && length >= 0 && length <= CHUNK) {
            byte[] message = new byte[length];
            reply.readFully(message);
            throw new IOException("The phone refused the file: " + new String(message, StandardCharsets.UTF_8));
        }
        throw new IOException("The phone answered the transfer unexpectedly.");
    }

    private static byte[] header(String id, int value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(value).array();
    }
}
