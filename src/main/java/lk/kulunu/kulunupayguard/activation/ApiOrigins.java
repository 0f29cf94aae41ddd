/*
 * Holds the two production API roots and decides when two backend URLs count as one service. https
 * checks the shape every URL must have, productionHost narrows that to the two production hosts on
 * port 443, and sameService and setupOrigin combine the two so either production host may stand in
 * for the other.
 */
package lk.kulunu.kulunupayguard.activation;

import java.net.URI;

/** Known production API origins. */
public final class ApiOrigins {
    public static final String PRIMARY = "https://api.backend.example/api/v1";
    public static final String LEGACY = "https://api.previous-backend.example/api/v1";

    private ApiOrigins() {}

    public static boolean productionRoot(String root) {
        return PRIMARY.equals(root) || LEGACY.equals(root);
    }

    /**
     * Maps each production root to the other by exact string match; any other string, including a
     * trailing-slash or uppercase variant, yields null.
     */
    public static String alternateRoot(String root) {
        if (PRIMARY.equals(root)) return LEGACY;
        if (LEGACY.equals(root)) return PRIMARY;
        return null;
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    private static boolean https(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getRawUserInfo() == null
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null;
    }

    private static boolean productionHost(URI uri) {
        return https(uri)
                && port(uri) == 443
                && ("api.backend.example".equalsIgnoreCase(uri.getHost())
                || "api.previous-backend.example".equalsIgnoreCase(uri.getHost()));
    }

    /**
     * Both URIs must be plain HTTPS and share host and port, or both must be
     * production hosts on the default port.
     */
    public static boolean sameService(URI canonical, URI candidate) {
        if (!https(canonical) || !https(candidate)) return false;
        // Host comparison ignores case, and the path plays no part here.
        if (canonical.getHost().equalsIgnoreCase(candidate.getHost())
                && port(canonical) == port(candidate)) {
            return true;
        }
        // Either production host may stand for the other, but only when neither carries an
        // explicit non-443 port.
        return productionHost(canonical) && productionHost(candidate);
    }

    /** Same service, or the production web app host for a production backend. */
    public static boolean setupOrigin(URI backend, URI setup) {
        // The web app host is accepted only as a setup origin, and only when the backend is a
        // production host.
        return sameService(backend, setup)
                || (productionHost(backend) && https(setup) && port(setup) == 443
                && "app.service-one.example".equalsIgnoreCase(setup.getHost()));
    }
}
