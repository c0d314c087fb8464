/*
 * Stand-in for the vendor's license update and registration service ("serial service", HTTP): a
 * license server, so it refuses every update and registration, computing its answer from the
 * request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormevo.sanctuary.lm.mgr.SanctLicenseUpdateResponse;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;
import com.tormevo.sanctuary.srs.v8.common.TextCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Serves POST http://127.0.0.1:&lt;port&gt;/srs6/serialservice with the form fields "st" (message
 * type: 3 check for updates, 2 update, 1 registration) and "sec5" (the request properties, as
 * {@link PropertiesEncoderDecoder} encodes them). It answers HTTP 200 with an encoded
 * {@link SanctLicenseUpdateResponse} holding one error per license profile or serial, or with
 * "errorcode=5" when sec5 is no encoded message.
 */
public class SerialServiceServer {

    public static final int DEFAULT_PORT = 8086;
    public static final String PATH = "/srs6/serialservice";

    /** Message types. */
    public static final int REGISTRATION = 1;
    public static final int UPDATE = 2;
    public static final int CHECK_FOR_UPDATES = 3;

    /** Error codes; codes of 10000 and above carry a message encoded with TextCodec. */
    public static final int NOT_PROCESSED = 1;
    public static final int UPDATE_REFUSED = 10001;
    public static final int REGISTRATION_REFUSED = 10002;

    private static final String SEPARATOR = ":_:";
    private static final String GLOBAL = "global";

    private SerialServiceServer() {
    }

    /**
     * @return the address the service answers at for the given port
     */
    public static String address(int port) {
        return "http://127.0.0.1:" + port + PATH;
    }

    /**
     * Starts the service on loopback; stop it with {@link HttpServer#stop(int)}.
     */
    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, SerialServiceServer::handle);
        server.start();
        return server;
    }

    /**
     * @param args the port, 8086 when none is given
     */
    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Serial service stand-in at " + address(port));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            final byte[] body = answer(readForm(exchange.getRequestBody())).getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        final Map<String, String> form = new HashMap<String, String>();
        for (String pair : buffer.toString(StandardCharsets.ISO_8859_1).split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                             URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
                } catch (IllegalArgumentException e) {
                    // a field that is not URL encoded is left out
                }
            }
        }
        return form;
    }

    /**
     * @param form the form fields of the request
     * @return the response body
     */
    static String answer(Map<String, String> form) {
        final Properties request = PropertiesEncoderDecoder.decode(form.get("sec5"));
        if (request == null) {
            return "errorcode=5";
        }
        final SanctLicenseUpdateResponse response = new SanctLicenseUpdateResponse();
        int type;
        try {
            type = Integer.parseInt(String.valueOf(form.get("st")).trim());
        } catch (NumberFormatException e) {
            type = -1;
        }
        if (type == CHECK_FOR_UPDATES || type == UPDATE) {
            final int total = parseInt(request.getProperty("profiletot"));
            for (int i = 1; i <= total; i++) {
                final String profile = request.getProperty("profile_" + i);
                final int end = profile == null ? -1 : profile.indexOf(SEPARATOR);
                if (end > 0) {
                    final String id = profile.substring(0, end);
                    response.set(UPDATE_REFUSED,
                                 TextCodec.encode("The license server refused the update of license " + id + "."), id);
                }
            }
            if (response.getErrors().length == 0) {
                response.set(NOT_PROCESSED, "The request holds no license to update.", GLOBAL);
            }
        } else if (type == REGISTRATION) {
            final String serials = request.getProperty("serials", "");
            for (String serial : serials.split(",")) {
                serial = serial.trim();
                if (serial.length() > 0) {
                    response.set(REGISTRATION_REFUSED,
                                 TextCodec.encode("The license server refused the registration of serial " + serial + "."), serial);
                }
            }
            if (response.getErrors().length == 0) {
                response.set(NOT_PROCESSED, "The request holds no serial to register.", GLOBAL);
            }
        } else {
            response.set(NOT_PROCESSED, "Unknown message type " + form.get("st") + ".", GLOBAL);
        }
        return PropertiesEncoderDecoder.encode(response.toProperties());
    }

    private static int parseInt(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
