/*
 * Stand-in for the game's two servers, which can't be had here: the global highscore server
 * (scores.example/highscore/) and the research log server (typeit.example/TypeIt/PHP/). It runs on
 * 127.0.0.1 port 80, which stubs/hosts points both host names at, and keeps what it receives in
 * memory. Written from the game's own callers (ServerAdapter and Logger).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    /** The salt that the game adds to score and name before hashing them. */
    static final String SALT = "";

    /** Held scores, best first: {id, name, score}. */
    public static final List<String[]> scores = new ArrayList<String[]>();
    /** Bodies posted to each log endpoint, keyed by its file name. */
    public static final Map<String, List<String>> logs = new HashMap<String, List<String>>();
    /** Sensor chunks, unzipped, with the file names they came under. */
    public static final List<byte[]> sensorChunks = new ArrayList<byte[]>();
    public static final List<String> sensorNames = new ArrayList<String>();

    private static HttpServer server;
    private static int nextId = 1;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/highscore/dbget.php", StandInServer::get);
        server.createContext("/highscore/dbin_post.php", StandInServer::post);
        server.createContext("/TypeIt/PHP/", StandInServer::log);
        server.start();
    }

    public static void clear() {
        synchronized (scores) {
            scores.clear();
        }
        synchronized (logs) {
            logs.clear();
            sensorChunks.clear();
            sensorNames.clear();
        }
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static List<String> log(String file) {
        synchronized (logs) {
            List<String> list = logs.get(file);
            return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
        }
    }

    /** start=S&count=C: the number held, then "place,name,score,id" from rank S+1. */
    private static void get(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        int start = Integer.parseInt(q.get("start"));
        int count = Integer.parseInt(q.get("count"));
        StringBuilder out = new StringBuilder();
        synchronized (scores) {
            out.append(scores.size()).append('\n');
            for (int i = start; i < Math.min(scores.size(), start + count); i++) {
                String[] s = scores.get(i);
                out.append(i + 1).append(',').append(s[1]).append(',').append(s[2]).append(',').append(s[0]).append('\n');
            }
        }
        answer(ex, 200, out.toString());
    }

    /** name, score, sec: taken when sec is the hex MD5 of score + name + salt; answers "id,place". */
    private static void post(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        String name = f.get("name"), score = f.get("score");
        if (name == null || score == null || !md5(score + name + SALT).equals(f.get("sec"))) {
            answer(ex, 403, "denied\n");
            return;
        }
        long value = Long.parseLong(score);
        int place;
        String id;
        synchronized (scores) {
            id = "" + nextId++;
            place = 0;
            while (place < scores.size() && Long.parseLong(scores.get(place)[2]) >= value) place++;
            scores.add(place, new String[] { id, name, score });
        }
        answer(ex, 200, id + "," + (place + 1) + "\n");
    }

    /** typeit-exp.php and typeit-vib2.php take text; sensor_data.php a gzipped multipart "data". */
    private static void log(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = read(ex.getRequestBody());
        if (file.equals("sensor_data.php")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.replaceAll(".*boundary=([^;]*).*", "$1");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int part = text.indexOf("name=\"data\"");
            int from = text.indexOf("\r\n\r\n", part) + 4;
            int to = text.indexOf("\r\n" + boundary, from);
            String disposition = text.substring(part, text.indexOf("\r\n", part));
            byte[] zipped = java.util.Arrays.copyOfRange(body, from, to);
            synchronized (logs) {
                sensorChunks.add(read(new GZIPInputStream(new ByteArrayInputStream(zipped))));
                sensorNames.add(disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1"));
            }
        } else {
            synchronized (logs) {
                logs.computeIfAbsent(file, k -> new ArrayList<String>()).add(new String(body, StandardCharsets.UTF_8));
            }
        }
        answer(ex, 200, "ok\n");
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
