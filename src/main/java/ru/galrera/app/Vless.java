/*
 * Recognizes a VLESS link and extracts the node's host and port, which the VPN service uses for
 * its reachability probe, plus the optional name after '#'. parse returns null on any text it does
 * not accept instead of throwing.
 */
package ru.galrera.app;

import java.net.URI;
import java.net.URISyntaxException;

/** A VLESS key: vless://uuid@host:port?params#name. */
final class Vless {
    /**
     * Five hex groups of 8, 4, 4, 4 and 12 digits; String.matches requires the whole user part to
     * fit.
     */
    private static final String UUID = "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";

    final String host;
    final int port;
    private final String name;

    private Vless(String host, int port, String name) {
        this.host = host;
        this.port = port;
        this.name = name;
    }

    /** @return null unless the text is a vless://uuid@host:port… key. */
    static Vless parse(String text) {
        // The text is trimmed both for this check and for parsing, so a pasted key with
        // surrounding spaces or a newline is accepted.
        if (text == null || !text.trim().startsWith("vless://")) return null;
        try {
            URI uri = new URI(text.trim());
            String id = uri.getUserInfo();
            // getPort() is -1 when the key names no port, so a key must give its port explicitly.
            if (id == null || !id.matches(UUID) || uri.getHost() == null || uri.getPort() <= 0) return null;
            // getFragment() returns the name already percent-decoded.
            return new Vless(uri.getHost(), uri.getPort(), uri.getFragment() == null ? "" : uri.getFragment());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** The key's name after '#', "" when none. */
    String region() { return name; }
}
