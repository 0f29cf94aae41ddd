package lk.kulunu.kulunupayguard.manager;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class NearbySocketRelay implements Closeable {
    private final ServerSocket listener;
    private final ScheduledExecutorService threads = Executors.newScheduledThreadPool(3);
    private final boolean requireAdbTls;
    private volatile Socket local;
    private volatile Socket remote;
    private volatile boolean closed;

    NearbySocketRelay(String host, int port, int timeoutSeconds, boolean requireAdbTls)
            throws IOException {
        this.requireAdbTls = requireAdbTls;
        // Port 0 asks for any free port, and the backlog of 1 admits a single pending client.
        listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // This timer is never cancelled, so the timeout bounds the whole session, including active
        // transfer.
        threads.schedule(this::close, timeoutSeconds, TimeUnit.SECONDS);
        threads.execute(() -> {
            try {
                local = listener.accept();
                // close may run while accept or connect is in progress; calling it again closes
                // the socket that was just created.
                if (closed) {
                    close();
                    return;
                }
                remote = new Socket();
                // Gives up on the remote connection after 8 seconds.
                remote.connect(new InetSocketAddress(host, port), 8000);
                if (closed) {
                    close();
                    return;
                }
                local.setTcpNoDelay(true);
                remote.setTcpNoDelay(true);
                // The three pool threads are used by the timer, this accept-and-server-pump task,
                // and the client-to-remote pump.
                threads.execute(() -> pump(local, remote));
                pumpServer();
            } catch (IOException ignored) {
                close();
            }
        });
    }

    int port() {
        return listener.getLocalPort();
    }

    private void pumpServer() throws IOException {
        if (requireAdbTls) {
            // In TLS mode, nothing from the remote reaches the client until its first 4 bytes read
            // "STLS"; otherwise the relay closes. Those bytes are then passed on and plain copying
            // continues.
            byte[] first = new byte[4];
            new DataInputStream(remote.getInputStream()).readFully(first);
            if (first[0] != 'S' || first[1] != 'T' || first[2] != 'L' || first[3] != 'S') {
                close();
                return;
            }
            local.getOutputStream().write(first);
            local.getOutputStream().flush();
        }
        pump(remote, local);
    }

    private void pump(Socket input, Socket output) {
        try {
            InputStream source = input.getInputStream();
            OutputStream destination = output.getOutputStream();
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = source.read(buffer)) != -1) {
                destination.write(buffer, 0, read);
                // Flushing each chunk forwards bytes at once instead of holding them in a buffer.
                destination.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        // close can be called from several threads and more than once. The volatile sockets are
        // copied into locals so a null check and the close act on the same reference, and
        // shutdownNow interrupts the remaining tasks.
        closed = true;
        try { listener.close(); } catch (IOException ignored) { }
        Socket left = local;
        if (left != null) try { left.close(); } catch (IOException ignored) { }
        Socket right = remote;
        if (right != null) try { right.close(); } catch (IOException ignored) { }
        threads.shutdownNow();
    }
}
