/*
 * resolve looks at the system property first and the environment variable only when the property
 * is blank, and it rewrites only https URLs.
 */
package com.dallero.launcher;

/**
 * Resolves the addresses of the outside services the launcher talks to. The
 * base URL can be overridden via a system property or an environment
 * variable; when it is set, {@code https://<host>/<path>} is requested as
 * {@code <base>/<host>/<path>}, and when it is unset every URL stays as it is.
 */
public final class ServiceEndpoint {

    public static final String SYSTEM_PROPERTY = "aitoclient.services.baseUrl";
    public static final String ENV_VARIABLE = "AITOCLIENT_SERVICES_BASE_URL";

    private static final String HTTPS = "https://";

    private ServiceEndpoint() {}

    /** The given outside URL, moved under the override base URL when one is set. */
    public static String resolve(String url) {
        // A blank or whitespace-only property counts as unset, and it is read again on every call.
        String base = System.getProperty(SYSTEM_PROPERTY, "").trim();
        if (base.isEmpty()) {
            String env = System.getenv(ENV_VARIABLE);
            base = env == null ? "" : env.trim();
        }
        // With a base set, http URLs and null still pass through unchanged.
        if (base.isEmpty() || url == null || !url.startsWith(HTTPS)) return url;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/" + url.substring(HTTPS.length());
    }
}
