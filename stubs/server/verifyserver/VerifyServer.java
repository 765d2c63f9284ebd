/*
 * Stand-in for the verification server behind MipcaActivityCapture.url, which cannot be had here:
 * an HTTP server on 127.0.0.1 that holds one ID photo on file per user_id, given when it starts.
 * POST form fields, JSON reply {"error_code": n, "msg": "...", "pass_flag": "1"|"0"}:
 * /uploadPhoto keeps the user's Base64 JPEG img_data; /faceVerify answers 1 for a user with no ID
 * photo, -14 while no photo was uploaded for the user, else 0 with pass_flag "1" when the two faces
 * match (both cut to 16x16 grey, mean difference under 24) and "0" when not.
 */
package verifyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class VerifyServer {
    private static final int SIDE = 16;
    private static final double MATCH_LIMIT = 24;
    private final Map<String, int[]> idPhotos = new HashMap<>();
    private final Map<String, int[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger verifyRequests = new AtomicInteger();
    private final HttpServer server;

    /**
     * Starts on a free port of 127.0.0.1 with the ID photos (image file bytes) per user_id.
     */
    public VerifyServer(Map<String, byte[]> idPhotos) throws IOException {
        for (Map.Entry<String, byte[]> photo : idPhotos.entrySet()) {
            this.idPhotos.put(photo.getKey(), grey(photo.getValue()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/uploadPhoto", exchange -> reply(exchange, upload(form(exchange))));
        server.createContext("/faceVerify", exchange -> reply(exchange, verify(form(exchange))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * How many /faceVerify requests came since the last call.
     */
    public int takeVerifyRequests() {
        return verifyRequests.getAndSet(0);
    }

    public void stop() {
        server.stop(0);
    }

    private String upload(Map<String, String> form) {
        try {
            uploads.put(form.get("user_id"), grey(Base64.getDecoder().decode(form.getOrDefault("img_data", ""))));
            return json(0, "ok", null);
        } catch (IOException | IllegalArgumentException e) {
            return json(2, "img_data is no image", null);
        }
    }

    private String verify(Map<String, String> form) {
        verifyRequests.incrementAndGet();
        int[] idPhoto = idPhotos.get(form.get("user_id"));
        if (idPhoto == null) {
            return json(1, "no ID photo on file", null);
        }
        int[] photo = uploads.get(form.get("user_id"));
        if (photo == null) {
            return json(-14, "no photo uploaded yet", null);
        }
        double difference = 0;
        for (int i = 0; i < photo.length; i++) {
            difference += Math.abs(photo[i] - idPhoto[i]);
        }
        return json(0, "ok", difference / photo.length < MATCH_LIMIT ? "1" : "0");
    }

    /**
     * The image as SIDE x SIDE mean grey values.
     */
    private static int[] grey(byte[] file) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        if (image == null) {
            throw new IOException("not an image");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        long[] sum = new long[SIDE * SIDE];
        long[] count = new long[SIDE * SIDE];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                int cell = y * SIDE / h * SIDE + x * SIDE / w;
                sum[cell] += (((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000;
                count[cell]++;
            }
        }
        int[] grey = new int[SIDE * SIDE];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = (int) (sum[i] / Math.max(1, count[i]));
        }
        return grey;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String json(int errorCode, String msg, String passFlag) {
        return "{\"error_code\": " + errorCode + ", \"msg\": \"" + msg + "\""
                + (passFlag == null ? "" : ", \"pass_flag\": \"" + passFlag + "\"") + "}";
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
