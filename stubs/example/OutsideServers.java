// Stand-in for the outside HTTP servers the app calls (not reachable here), as an HTTP proxy on
// 127.0.0.1 that start() points the JVM's http and https proxy at. The mail vendor's link server:
// each link of the table it is started with is answered with a redirect to its target, any other
// url with "not found". The backend's token exchange: POST https://backend.example/exchangeCM6Token
// with the form fields token and secret answers 200 {"token": ...}, a new token it issues once for
// that old token, when the secret is the one it was started with, and 403 otherwise. https comes
// through CONNECT and is served with its own certificate for backend.example and the table's https
// hosts (made by the JDK's keytool when it starts), which start() makes the JVM trust.
package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class OutsideServers {

    private static final String EXCHANGE = "https://backend.example/exchangeCM6Token";
    private static final char[] PASSWORD = "outside".toCharArray();

    /** Old token -> the new token issued for it. */
    public final Map<String, String> issued = new ConcurrentHashMap<>();

    private final String secret;
    private final Map<String, String> redirects;
    private final SSLContext tls;
    private final ServerSocket server;
    private SSLSocketFactory previousFactory;

    private OutsideServers(String secret, Map<String, String> redirects) throws Exception {
        this.secret = secret;
        this.redirects = new HashMap<>(redirects);
        KeyStore keys = makeKeys();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(this::acceptAll, "outside-servers");
        accepting.setDaemon(true);
        accepting.start();
        pointJvmHere(keys);
    }

    /** Starts the servers (secret null: no secret is right) and points the JVM's proxy and trust at them. */
    public static OutsideServers start(String secret, Map<String, String> redirects) throws Exception {
        return new OutsideServers(secret, redirects);
    }

    /** Stops the servers and takes the JVM's proxy and trust back. */
    public void stop() throws IOException {
        server.close();
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }

    private void pointJvmHere(KeyStore keys) throws Exception {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", server.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("outside", keys.getCertificate("outside"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    /** A key and a self-signed certificate for backend.example and the table's https hosts. */
    private KeyStore makeKeys() throws Exception {
        Set<String> hosts = new LinkedHashSet<>();
        hosts.add("backend.example");
        for (String link : redirects.keySet()) {
            if (link.startsWith("https://")) hosts.add(URI.create(link).getHost());
        }
        StringBuilder names = new StringBuilder("SAN=");
        for (String host : hosts) names.append(names.length() > 4 ? ",dns:" : "dns:").append(host);
        File file = File.createTempFile("outside-servers", ".p12");
        file.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "outside", "-keyalg", "EC", "-dname", "CN=backend.example", "-ext", names.toString(),
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, PASSWORD);
            }
            return keys;
        } finally {
            file.delete();
        }
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread serving = new Thread(() -> serve(socket), "outside-servers-request");
                serving.setDaemon(true);
                serving.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One request: a proxied http url, or a CONNECT tunnel with one https request inside. */
    private void serve(Socket plain) {
        try (Socket socket = plain) {
            List<String> head = readHead(socket.getInputStream());
            String[] line = head.get(0).split(" ");
            if (!line[0].equals("CONNECT")) {
                respond(socket, line[0], line[1], head);
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true)) {
                tunnel.setUseClientMode(false);
                List<String> inner = readHead(tunnel.getInputStream());
                String[] request = inner.get(0).split(" ");
                respond(tunnel, request[0], "https://" + line[1].replaceFirst(":443$", "") + request[1], inner);
            }
        } catch (IOException | RuntimeException e) {
            // the caller went away or sent no request
        }
    }

    private void respond(Socket socket, String method, String url, List<String> head) throws IOException {
        int length = 0;
        for (String header : head) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
        }
        String body = new String(socket.getInputStream().readNBytes(length), StandardCharsets.UTF_8);
        String status = "404 Not Found", headers = "", reply = "";
        if (url.equals(EXCHANGE) && method.equals("POST")) {
            String token = exchange(form(body));
            status = token == null ? "403 Forbidden" : "200 OK";
            if (token != null) {
                headers = "Content-Type: application/json\r\n";
                reply = "{\"token\": \"" + token + "\"}";
            }
        } else if (redirects.containsKey(url)) {
            status = "302 Found";
            headers = "Location: " + redirects.get(url) + "\r\n";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /** The new token for the form's old token, or null when the secret is not this server's. */
    private String exchange(Map<String, String> form) {
        String old = form.get("token");
        if (secret == null || !secret.equals(form.get("secret")) || old == null || old.isEmpty()) return null;
        return issued.computeIfAbsent(old, t -> UUID.randomUUID().toString());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The request line and headers, read up to the blank line (nothing of the body or of a TLS handshake). */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1; b = in.read()) {
            if (b != '\n') {
                if (b != '\r') line.append((char) b);
            } else if (line.length() == 0) {
                return lines;
            } else {
                lines.add(line.toString());
                line.setLength(0);
            }
        }
        throw new IOException("the request ended early");
    }
}
