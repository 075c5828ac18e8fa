/*
 * The hosts file of this JVM, for the replacement servers: a JVM-wide https URL handler that sends
 * requests for the hosts of the servers that can't be had (the app's functions, its room server and
 * www.googleapis.com) to their replacements on 127.0.0.1 as plain http, and answers any other https
 * host as unreachable, as it is here. The app keeps its addresses. URL.setURLStreamHandlerFactory can
 * be called once per JVM, so the table lives in system properties and is read at request time.
 */
package replacements;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

public final class HostMap {

    private static final String PREFIX = "replacements.host.";

    private HostMap() {
    }

    /** Sends https://host/... to http://127.0.0.1:port/... from now on. */
    public static void map(String host, int port) {
        install();
        System.setProperty(PREFIX + host, String.valueOf(port));
    }

    private static synchronized void install() {
        if (System.getProperty(PREFIX + "installed") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String port = System.getProperty(PREFIX + url.getHost());
                if (port == null) throw new UnknownHostException(url.getHost());
                return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
            }
        });
        System.setProperty(PREFIX + "installed", "yes");
    }
}
