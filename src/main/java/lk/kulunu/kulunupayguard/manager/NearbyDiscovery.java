/*
 * Runs two NSD browses at once and resolves each found service through a one-at-a-time queue,
 * filing results into the pairing or connect map keyed by service name. Pairing changes are posted
 * to the listener as a snapshot of all pairing windows. Connect entries only serve
 * awaitConnection, which blocks a worker thread on this object's monitor until the matching port
 * appears. The monitor guards the maps, queue and flags, and resolved and close wake waiters with
 * notifyAll. close is final: afterwards found services are dropped, queued resolves stop, and
 * posted callbacks check the flag before reaching the listener.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Finds phones with Android's network service discovery: the pairing windows that wireless
 * debugging opens ("_adb-tls-pairing._tcp") and the connection ports ("_adb-tls-connect._tcp"),
 * both named with the phone's guid. Listener calls arrive on the main thread.
 */
final class NearbyDiscovery {
    interface Listener {
        /** The full current list of pairing windows. */
        void changed(List<NearbyEndpoint> phones);

        /**
         * Called when the discovery service is missing or a browse fails to start, so it can
         * arrive more than once, up to once per failing browse.
         */
        void unavailable();
    }

    private static final String PAIRING = "_adb-tls-pairing._tcp";
    private static final String CONNECT = "_adb-tls-connect._tcp";
    private final Context context;
    private final Listener listener;
    /**
     * Posts listener calls to the main thread, whatever thread the NSD callbacks run on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered, so the published list keeps discovery order, and a re-resolved name
     * replaces its entry in place.
     */
    private final Map<String, NearbyEndpoint> pairing = new LinkedHashMap<>();
    private final Map<String, NearbyEndpoint> connect = new LinkedHashMap<>();
    /**
     * Services waiting to be resolved, while resolveActive marks the one in flight.
     */
    private final ArrayDeque<NsdServiceInfo> resolving = new ArrayDeque<>();
    /**
     * Browse listeners kept so that close can stop each one.
     */
    private final List<NsdManager.DiscoveryListener> running = new ArrayList<>();
    private NsdManager nsd;
    private boolean resolveActive;
    private boolean closed;

    NearbyDiscovery(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    void start() {
        try {
            // A missing service or any runtime failure while starting is reported through
            // unavailable instead of being thrown.
            nsd = context.getSystemService(NsdManager.class);
            if (nsd == null) throw new IllegalStateException("No discovery service");
            discover(PAIRING);
            discover(CONNECT);
        } catch (RuntimeException failure) {
            unavailable();
        }
    }

    private void discover(String type) {
        NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) { unavailable(); }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
            @Override public void onDiscoveryStarted(String serviceType) { }
            @Override public void onDiscoveryStopped(String serviceType) { }
            @Override public void onServiceFound(NsdServiceInfo service) { resolve(service); }
            @Override public void onServiceLost(NsdServiceInfo service) { lost(service); }
        };
        // Registered before discoverServices, so a close from another thread can still find and
        // stop it.
        synchronized (this) {
            running.add(discovery);
        }
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    private synchronized void resolve(NsdServiceInfo service) {
        if (closed) return;
        resolving.add(service);
        resolveNext();
    }

    /** NsdManager resolves one service at a time, so requests wait in a queue. */
    @SuppressWarnings("deprecation")
    private synchronized void resolveNext() {
        // Returns while a resolve is in flight; resolved clears the flag and calls back here for
        // the next one.
        if (resolveActive || closed || resolving.isEmpty()) return;
        resolveActive = true;
        NsdServiceInfo next = resolving.poll();
        nsd.resolveService(next, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo service, int errorCode) { resolved(null); }
            @Override public void onServiceResolved(NsdServiceInfo service) { resolved(service); }
        });
    }

    private void resolved(NsdServiceInfo service) {
        boolean pairingChanged = false;
        synchronized (this) {
            resolveActive = false;
            // Failed resolves, services with no host, and any result after close only free the
            // slot.
            if (service != null && service.getHost() != null && !closed) {
                NearbyEndpoint endpoint = new NearbyEndpoint(service.getServiceName(),
                        service.getHost().getHostAddress(), service.getPort());
                // The endpoint goes to the pairing map when the service type contains "pairing",
                // otherwise to connect.
                pairingChanged = isPairing(service);
                (pairingChanged ? pairing : connect).put(endpoint.name, endpoint);
                // Wakes awaitConnection so it rechecks for its port.
                notifyAll();
            }
            resolveNext();
        }
        // Published outside the lock, and only for pairing changes; connect-only changes are not
        // published.
        if (pairingChanged) publish();
    }

    private void lost(NsdServiceInfo service) {
        boolean pairingChanged;
        synchronized (this) {
            // A lost pairing window is published only when it was actually listed. Lost connection
            // ports are dropped silently.
            pairingChanged = isPairing(service) && pairing.remove(service.getServiceName()) != null;
            if (!isPairing(service)) connect.remove(service.getServiceName());
        }
        if (pairingChanged) publish();
    }

    private static boolean isPairing(NsdServiceInfo service) {
        return service.getServiceType() != null && service.getServiceType().contains("pairing");
    }

    private void publish() {
        List<NearbyEndpoint> phones;
        synchronized (this) {
            if (closed) return;
            // An immutable copy, so later map changes do not alter the list the listener holds.
            phones = List.copyOf(pairing.values());
        }
        main.post(() -> {
            // Checked again on the main thread, since close may run between posting and delivery.
            if (!isClosed()) listener.changed(phones);
        });
    }

    private void unavailable() {
        main.post(() -> {
            if (!isClosed()) listener.unavailable();
        });
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Waits for the connection port of the phone that owns this pairing window: the same name on
     * the same host. Throws when the time runs out, the wait is cancelled or discovery closes.
     */
    NearbyEndpoint awaitConnection(NearbyEndpoint pairingWindow, long timeoutMillis, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        // For example, a 10,000 ms timeout sets a deadline ten seconds out. Each pass waits at
        // most 200 ms, so cancellation is noticed within roughly that time.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            while (true) {
                NearbyEndpoint found = connect.get(pairingWindow.name);
                // A matching name is not enough: the host must also equal the pairing window's
                // address.
                if (found != null && found.host.equals(pairingWindow.host)) return found;
                long left = deadline - System.currentTimeMillis();
                if (closed || left <= 0 || cancelled.getAsBoolean()) {
                    throw new IOException("The phone's connection was not found.");
                }
                // wait releases the monitor, letting resolved update connect and notify.
                wait(Math.min(left, 200));
            }
        }
    }

    void close() {
        List<NsdManager.DiscoveryListener> stopping;
        synchronized (this) {
            // A second close does nothing.
            if (closed) return;
            closed = true;
            stopping = new ArrayList<>(running);
            running.clear();
            resolving.clear();
            // Wakes any awaitConnection so it sees closed and throws.
            notifyAll();
        }
        // Browses are stopped outside the lock.
        for (NsdManager.DiscoveryListener discovery : stopping) {
            try {
                nsd.stopServiceDiscovery(discovery);
            } catch (RuntimeException ignored) {
                // Already stopped or never started.
            }
        }
    }
}
