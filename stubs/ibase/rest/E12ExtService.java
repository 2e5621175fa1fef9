// Stand-in for the E12 approval server (its E12ExtService REST endpoints), which can't be had
// here. It keeps the documents' sign status in memory. Tests start it on a port of this machine,
// and a push's SERVER_URL of http://127.0.0.1:<port> points the app at it.
package ibase.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class E12ExtService {
    /** Sign status ("S" signed, "R" rejected) by document key "obj_name/ref_ser/ref_id/line_no". */
    public final Map<String, String> signStatus = new ConcurrentHashMap<>();
    /** Remarks given with the last status of each document. */
    public final Map<String, String> remarks = new ConcurrentHashMap<>();
    /** Each user's password; a login with it gets a token. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Each user's pending documents: JSON records with the watch's WorkFlowModel keys. */
    public final Map<String, List<JSONObject>> inbox = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Uploaded files, by file name, and the form fields sent with the last upload. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public final Map<String, String> uploadFields = new ConcurrentHashMap<>();
    /** The last app survey of each user: its form fields. */
    public final Map<String, Map<String, String>> surveys = new ConcurrentHashMap<>();
    private final HttpServer server;

    public E12ExtService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ibase/rest/E12ExtService/updateSignStatus", this::updateSignStatus);
        server.createContext("/ibase/rest/E12ExtService/getAppSurvey", this::getAppSurvey);
        server.createContext("/ibase/rest/E12ExtService/login", this::login);
        server.createContext("/ibase/rest/E12ExtService/getInbox", this::getInbox);
        server.createContext("/ibase/speedtest/testimage.png", this::testImage);
        server.createContext("/user", this::upload);
        server.createContext("/ibase/rest/E12ExtService/uploadAttachment", this::upload);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void updateSignStatus(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange.getRequestBody());
        try {
            Element detail = (Element) xml(form.get("XML_STRING")).getElementsByTagName("Detail").item(0);
            String key = text(detail, "obj_name") + "/" + text(detail, "ref_ser") + "/" + text(detail, "ref_id") + "/" + text(detail, "line_no");
            String status = text(detail, "status");
            if (!"S".equals(status) && !"R".equals(status)) {
                throw new IllegalArgumentException("status " + status);
            }
            signStatus.put(key, status);
            remarks.put(key, text(detail, "Remarks"));
            for (List<JSONObject> documents : inbox.values()) {
                documents.removeIf(d -> key.equals(d.optString("oBJNAME") + "/" + d.optString("rEFSER") + "/" + d.optString("rEFID") + "/" + d.optString("lINENO")));
            }
            reply(exchange, "{\"Response\":{\"status\":\"success\",\"results\":\"" + key + "\"}}");
        } catch (Exception e) {
            reply(exchange, "{\"Response\":{\"status\":\"error\",\"message\":\"malformed request\"}}");
        }
    }

    /** A user with the right password gets a new token. */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange.getRequestBody());
        String user = form.get("USER_CODE");
        if (user == null || form.get("PASSWORD") == null || !form.get("PASSWORD").equals(passwords.get(user))) {
            reply(exchange, "{\"Response\":{\"status\":\"error\",\"message\":\"invalid user or password\"}}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        reply(exchange, "{\"Response\":{\"status\":\"success\",\"results\":" + JSONObject.quote("{\"TOKEN_ID\":\"" + token + "\"}") + "}}");
    }

    /** The pending documents of the token's user, as the string VALUES of results.root. */
    private void getInbox(HttpExchange exchange) throws IOException {
        String user = tokens.get(String.valueOf(form(exchange.getRequestBody()).get("TOKEN_ID")));
        if (user == null) {
            reply(exchange, "{\"Response\":{\"status\":\"error\",\"message\":\"not logged in\"}}");
            return;
        }
        String values = new JSONArray(inbox.getOrDefault(user, new ArrayList<>())).toString();
        String results = "{\"root\":" + JSONObject.quote("{\"VALUES\":" + JSONObject.quote(values) + "}") + "}";
        reply(exchange, "{\"Response\":{\"status\":\"success\",\"results\":" + JSONObject.quote(results) + "}}");
    }

    /** A survey needs a user and three ratings of 0 to 5 stars. */
    private void getAppSurvey(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange.getRequestBody());
        try {
            for (String rating : new String[]{"EASE_USE", "FUNC_COVERED", "PERFORMANCE"}) {
                float stars = Float.parseFloat(form.get(rating));
                if (stars < 0 || stars > 5) {
                    throw new IllegalArgumentException(rating);
                }
            }
            if (form.get("USER_ID") == null || form.get("USER_ID").isEmpty()) {
                throw new IllegalArgumentException("USER_ID");
            }
            surveys.put(form.get("USER_ID"), form);
            reply(exchange, "{\"result\":\"success\"}");
        } catch (RuntimeException e) {
            reply(exchange, "{\"result\":\"failed\",\"message\":\"Invalid survey: " + e.getMessage() + "\"}");
        }
    }

    /** A multipart upload: each file part is kept under its file name, each field by its name. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            Matcher field = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (start < 0 || !field.find()) {
                continue;
            }
            String content = part.substring(start + 4, part.length() - 2);
            if (name.find()) {
                uploads.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                uploadFields.put(field.group(1), content);
            }
        }
        reply(exchange, "{\"status\":\"success\",\"files\":" + uploads.size() + "}");
    }

    /** The bandwidth test downloads this image: a 512 x 512 PNG of noise, so it compresses little. */
    private void testImage(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        Random random = new Random();
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /** Form fields; values the app sends unencoded stay as they are. */
    static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent();
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
