/*
 * Stand-in for the licensing authority's partner API, a server that can't be had here. JDK only; from the
 * project's folder, `java stubs/licence-api/LicenceApi.java PORT` serves it on 127.0.0.1:PORT.
 * It answers POST /hsdl/partnerApi/licenseinfo as the app calls it: the body's param is decrypted with the
 * key that the app's native library gives (PBKDF2WithHmacSHA1, AES/CBC/PKCS5Padding, CryptoUtil's IV), and
 * the form text inside it is looked up in licences.tsv beside this file; photo.png is every holder's photo.
 */
package licenceapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replies with HTTP 200 and a JSON body. A non-POST request, a body without a "param" string, a
 * failed decryption, or a form lacking dateOfBirth or both number fields gives errorCode 20, and
 * no matching row gives errorCode 10. The first line of licences.tsv names the columns. A row
 * matches when its dateOfBirth equals the form's exactly and its licenseNumber, or its
 * referenceNumber if no licenseNumber was sent, is non-empty and equal ignoring case. The reply
 * holds each non-empty column as a string, with expired unquoted, followed by the photo.
 */
public class LicenceApi implements HttpHandler {
    private static final String TOKEN = "dlc-partner-token-7Q2x";
    private static final String SALT = "dlc-salt-K93m";
    private static final byte[] IV = {0, 2, 0, 4, 0, 4, 0, 1, 0, 1, 0, 3, 0, 9, 0, 1};
    private static final Path DATA = Paths.get("stubs", "licence-api");
    private static final Pattern PARAM = Pattern.compile("\"param\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private final List<String> mRecords;
    private final String mPhoto;

    LicenceApi() throws IOException {
        mRecords = Files.readAllLines(DATA.resolve("licences.tsv"), StandardCharsets.UTF_8);
        mPhoto = Base64.getEncoder().encodeToString(Files.readAllBytes(DATA.resolve("photo.png")));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Licence API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hsdl/partnerApi/licenseinfo", new LicenceApi());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Matcher param = PARAM.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod()) || !param.find()) {
                throw new IllegalArgumentException("no param");
            }
            reply = lookUp(form(decrypt(unescape(param.group(1)))));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            reply = "{\"operationSuccess\":false,\"error\":{\"errorCode\":20,"
                    + "\"errorMessage\":\"The request could not be read.\"}}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Undoes JSON string escapes: Gson writes '=' as \u003d. */
    private static String unescape(String json) {
        Matcher escape = ESCAPE.matcher(json);
        StringBuilder out = new StringBuilder();
        while (escape.find()) {
            String code = escape.group(1);
            escape.appendReplacement(out, Matcher.quoteReplacement(code.length() == 5
                    ? String.valueOf((char) Integer.parseInt(code.substring(1), 16)) : code));
        }
        return escape.appendTail(out).toString();
    }

    private static String decrypt(String param) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(TOKEN.toCharArray(), SALT.getBytes(), 1024, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return new String(cipher.doFinal(Base64.getDecoder().decode(param)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        if (!form.containsKey("dateOfBirth")
                || !(form.containsKey("licenseNumber") || form.containsKey("referenceNumber"))) {
            throw new IllegalArgumentException("incomplete form: " + text);
        }
        return form;
    }

    /** The record whose date of birth and number both match, as LicenseInformation's JSON; else error 10. */
    private String lookUp(Map<String, String> form) {
        String[] names = mRecords.get(0).split("\t");
        String numberKey = form.containsKey("licenseNumber") ? "licenseNumber" : "referenceNumber";
        for (String line : mRecords.subList(1, mRecords.size())) {
            Map<String, String> record = new HashMap<>();
            String[] values = line.split("\t", -1);
            for (int i = 0; i < names.length; i++) {
                record.put(names[i], values[i]);
            }
            if (record.get("dateOfBirth").equals(form.get("dateOfBirth"))
                    && !record.get(numberKey).isEmpty() && record.get(numberKey).equalsIgnoreCase(form.get(numberKey))) {
                StringBuilder json = new StringBuilder("{\"operationSuccess\":true,\"licenseInformation\":{");
                for (String name : names) {
                    String value = record.get(name);
                    if (!value.isEmpty()) {
                        json.append('"').append(name).append("\":")
                                .append(name.equals("expired") ? value : '"' + value + '"').append(',');
                    }
                }
                return json.append("\"photo\":\"").append(mPhoto).append("\"}}").toString();
            }
        }
        return "{\"operationSuccess\":false,\"error\":{\"errorCode\":10,"
                + "\"errorMessage\":\"No licence information found.\"}}";
    }
}
