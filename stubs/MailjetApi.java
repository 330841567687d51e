/*
 * Stand-in for the Mailjet v3 Send API, for runs and tests here, where there is no network; not
 * Mailjet's code, but written from how WsDataConsumer and its client call the API.
 * It listens on loopback as the HTTPS proxy that the plug-in's proxy.host / proxy.port settings
 * name: it answers "CONNECT api.mailjet.com:443" with 200, then speaks TLS on that socket with the
 * key and self-signed certificate kept in stubs/api.mailjet.com.p12, and takes "POST /v3/send".
 * Run: java -cp CLASSPATH stubs/MailjetApi.java PORT KEY SECRET (from the project's root).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MailjetApi implements Closeable {

    public static final String KEYSTORE = "stubs/api.mailjet.com.p12";
    public static final String PASSWORD = "changeit";

    /** Each message accepted, as it was posted. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final String credentials;
    private final boolean print;
    private long nextMessageId = 1;

    public MailjetApi(int port, String key, String secret, boolean print) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        credentials = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(UTF_8));
        this.print = print;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "MailjetApi").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket proxied = server.accept()) {
                proxied.setSoTimeout(10000);
                String connect = readLine(proxied.getInputStream());
                readHeaders(proxied.getInputStream());
                OutputStream out = proxied.getOutputStream();
                // Any other CONNECT gets 403; on an accepted one this stub answers the API itself
                // on the tunnel with its own certificate instead of relaying to the host, as a
                // real proxy would.
                if (!connect.startsWith("CONNECT api.mailjet.com:443 ")) {
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(UTF_8));
                    continue;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.createSocket(proxied, "api.mailjet.com", 443, false);
                secure.setUseClientMode(false);
                answer(secure.getInputStream(), secure.getOutputStream());
            } catch (Exception ex) {
                if (!server.isClosed() && !(ex instanceof EOFException)) {
                    System.err.println("MailjetApi: " + ex);
                }
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws Exception {
        String request = readLine(in);
        Map<String, String> headers = readHeaders(in);
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        new DataInputStream(in).readFully(body);
        if (!request.startsWith("POST /v3/send ")) {
            respond(out, "404 Not Found", error("Unknown resource: " + request));
            return;
        }
        if (!credentials.equals(headers.get("authorization"))) {
            respond(out, "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"Provide an apiKey and secretKey\"", error("API key authentication/authorization failure"));
            return;
        }
        JSONObject message = (JSONObject) new JSONParser().parse(new String(body, UTF_8));
        List<String> addresses = new ArrayList<>();
        for (String field : new String[]{"To", "cc", "bcc"}) {
            if (null != message.get(field)) {
                for (String recipient : message.get(field).toString().split(",")) {
                    int open = recipient.lastIndexOf('<');
                    addresses.add(open < 0 ? recipient.trim() : recipient.substring(open + 1, recipient.indexOf('>', open)).trim());
                }
            }
        }
        if (message.get("Recipients") instanceof List) {
            for (Object recipient : (List) message.get("Recipients")) {
                addresses.add((String) ((Map) recipient).get("Email"));
            }
        }
        if (null == message.get("FromEmail") || null == message.get("Subject") || addresses.isEmpty()) {
            respond(out, "400 Bad Request", error("FromEmail, Subject and at least one recipient are required"));
            return;
        }
        JSONArray sent = new JSONArray();
        for (String address : addresses) {
            JSONObject entry = new JSONObject();
            entry.put("Email", address);
            // MessageID here is a counter per instance starting at 1, not an id issued by the
            // service.
            entry.put("MessageID", nextMessageId++);
            sent.add(entry);
        }
        messages.add(message);
        if (print) {
            System.out.println("MailjetApi accepted: " + message.toJSONString());
        }
        JSONObject answer = new JSONObject();
        answer.put("Sent", sent);
        respond(out, "200 OK", answer);
    }

    private static JSONObject error(String text) {
        JSONObject error = new JSONObject();
        error.put("ErrorMessage", text);
        return error;
    }

    private static void respond(OutputStream out, String status, JSONObject answer) throws IOException {
        byte[] body = answer.toJSONString().getBytes(UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            line.write(c);
        }
        return line.toString("UTF-8").trim();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    public static void main(String[] args) throws Exception {
        new MailjetApi(Integer.parseInt(args[0]), args[1], args[2], true);
        System.out.println("MailjetApi listening on 127.0.0.1:" + args[0]);
    }
}
