package lk.kulunu.kulunupayguard.manager;

import java.net.URI;

import lk.kulunu.kulunupayguard.activation.ApiOrigins;

final class CompanySetupLink {
    static String parse(String configuredApiBaseUrl, String value) {
        try {
            if (value == null || value.length() > 512) throw new IllegalArgumentException();
            URI candidate = new URI(value.trim());
            URI api = new URI(configuredApiBaseUrl);
            if (candidate.getRawUserInfo() != null || candidate.getRawQuery() != null || candidate.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
            String path = candidate.getRawPath();
            String code;
            if ("kulunuops".equals(candidate.getScheme()) && "company".equals(candidate.getHost())
                    && candidate.getPort() == -1) {
                code = path != null && path.startsWith("/") ? path.substring(1) : "";
            } else if ("https".equals(candidate.getScheme()) && "https".equals(api.getScheme())
                    && ApiOrigins.setupOrigin(api, candidate)) {
                String prefix = path != null && path.startsWith("/staff/setup/") ? "/staff/setup/" : "/workspace/";
                if (path == null || !path.startsWith(prefix)) throw new IllegalArgumentException();
                code = path.substring(prefix.length());
            } else {
                throw new IllegalArgumentException();
            }
            // A code that normalizeCode would alter is rejected rather than silently rewritten.
            if (code.isEmpty() || !code.equals(CompanyConnection.normalizeCode(code))) throw new IllegalArgumentException();
            return code;
        } catch (Exception error) {
            throw new IllegalArgumentException("Use the company setup link shared by your administrator.");
        }
    }

    private CompanySetupLink() { }
}
