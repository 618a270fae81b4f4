// Stand-in for the servers the code and its SDKs call (the product's backend at pay.example and
// service.example, Adjust's attribution server at app.adjust.com): one small HTTPS server on
// 127.0.0.1:443, reached through jdk.net.hosts.file (stubs/hosts), with the self-signed
// certificate that the build makes and the JVM trusts (javax.net.ssl.trustStore). The code puts
// raw JSON in query strings, so the request line is read as it comes. Orders live in memory;
// what okstate, sdkconfig and Adjust answer is what the run sets here.
package backend;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    /** What action=okstate answers, by package. */
    public static final Map<String, String> okState = new ConcurrentHashMap<>();
    /** The "redeem" that /sdkconfig answers, by package. */
    public static final Map<String, String> redeem = new ConcurrentHashMap<>();
    /** The attribution Adjust's server answers; "Organic" when null. */
    public static volatile JSONObject attribution;
    /** Orders by order_id: their product, and whether they were cancelled. */
    public static final Map<String, String> orderProducts = new ConcurrentHashMap<>();
    public static final Map<String, Boolean> orderCancelled = new ConcurrentHashMap<>();

    private static final String ADID = UUID.randomUUID().toString().replace("-", "");
    private static ServerSocket serverSocket;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (serverSocket != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "StubServer");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            String line;
            int length = 0;
            // Only a Content-Length body is skipped in this stub, whereas an HTTP/1.1 server must
            // also accept a chunked request body.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            reader.skip(length);
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(" HTTP/"));
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            Map<String, String> query = new HashMap<>();
            if (question >= 0) {
                for (String pair : target.substring(question + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
            String body = answer(path, query);
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: application/json\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The reply body, or null for 404. */
    private static String answer(String path, Map<String, String> query) throws JSONException {
        String orderId = query.get("order_id");
        switch (path) {
            case "/sdkconfig":
                String value = redeem.get(query.get("package_name"));
                return value == null ? null : new JSONObject().put("redeem", value).toString();
            case "/google_pay":
                switch (String.valueOf(query.get("action"))) {
                    case "okstate":
                        return okState.get(query.get("package"));
                    case "create":
                        orderProducts.put(orderId, query.get("product_id"));
                        orderCancelled.put(orderId, false);
                        return new JSONObject().put("code", 200).put("order_id", orderId).toString();
                    case "cancel":
                        orderCancelled.put(orderId, true);
                        return new JSONObject().put("code", 200).toString();
                    case "verify":
                        String product = query.get("product_id");
                        int code = !product.equals(orderProducts.get(orderId)) ? 404 : orderCancelled.get(orderId) ? 201 : 200;
                        return new JSONObject().put("code", code).put("product", product).toString();
                    case "verify_list":
                        JSONArray infos = new JSONArray(query.get("infos"));
                        JSONArray known = new JSONArray();
                        for (int i = 0; i < infos.length(); i++) {
                            String id = infos.getJSONObject(i).optString("order_id");
                            if (Boolean.FALSE.equals(orderCancelled.get(id))) {
                                known.put(infos.getJSONObject(i));
                            }
                        }
                        return new JSONObject().put("code", 200).put("infos", known).toString();
                    default:
                        return null;
                }
            default:
                // Adjust: /session, /attribution and the rest
                JSONObject given = attribution;
                JSONObject reply = new JSONObject().put("adid", ADID).put("message", "ok");
                return reply.put("attribution", given != null ? given
                        : new JSONObject().put("tracker_token", "organic").put("tracker_name", "Organic").put("network", "Organic")).toString();
        }
    }
}
