// Stand-in for the ADB client library io.github.muntashirakon.adb (served by no registry).
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/** One service on the phone ("shell:…", "sync:"): bytes both ways, each write acknowledged before the next. */
public final class AdbStream implements Closeable {
    final int localId;
    private final AdbConnection connection;
    private final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
    private byte[] current = new byte[0];
    private int position;
    private int remoteId;
    private boolean acknowledged;
    private boolean remoteClosed;
    private boolean localClosed;

    AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    synchronized void awaitOpen(long timeoutMillis) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (remoteId == 0 && !remoteClosed) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new IOException("The phone did not open the service.");
            wait(left);
        }
        if (remoteId == 0) throw new IOException("The phone refused the service.");
    }

    synchronized void okay(int remote) {
        if (remoteId == 0) remoteId = remote;
        else acknowledged = true;
        notifyAll();
    }

    synchronized void received(byte[] data) {
        incoming.add(data);
        notifyAll();
    }

    synchronized void remoteClosed() {
        remoteClosed = true;
        notifyAll();
    }

    /** Blocks for data; -1 once the phone closed the stream and everything was read. */
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        while (position == current.length) {
            if (localClosed) throw new IOException("Stream closed.");
            if (!incoming.isEmpty()) {
                current = incoming.poll();
                position = 0;
            } else if (remoteClosed) {
                return -1;
            } else {
                try {
                    wait();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted.");
                }
            }
        }
        int n = Math.min(length, current.length - position);
        System.arraycopy(current, position, buffer, offset, n);
        position += n;
        return n;
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        for (int start = offset; start < offset + length; ) {
            int n = Math.min(AdbProtocol.MAX_DATA, offset + length - start);
            byte[] chunk = java.util.Arrays.copyOfRange(data, start, start + n);
            synchronized (this) {
                if (localClosed || remoteClosed) throw new IOException("Stream closed.");
                acknowledged = false;
                connection.send(new AdbProtocol(AdbProtocol.WRTE, localId, remoteId, chunk));
                while (!acknowledged) {
                    if (remoteClosed) throw new IOException("Stream closed.");
                    try {
                        wait();
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted.");
                    }
                }
            }
            start += n;
        }
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            @Override public void write(int value) throws IOException { AdbStream.this.write(new byte[]{(byte) value}, 0, 1); }
            @Override public void write(byte[] data, int offset, int length) throws IOException { AdbStream.this.write(data, offset, length); }
        };
    }

    public InputStream openInputStream() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return AdbStream.this.read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }
            @Override public int read(byte[] data, int offset, int length) throws IOException { return AdbStream.this.read(data, offset, length); }
        };
    }

    @Override
    public void close() throws IOException {
        boolean tell;
        synchronized (this) {
            tell = !localClosed && !remoteClosed;
            localClosed = true;
            notifyAll();
        }
        connection.forget(this);
        if (tell) connection.send(new AdbProtocol(AdbProtocol.CLSE, localId, remoteId, null));
    }
}
