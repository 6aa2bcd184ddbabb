package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A stand-in for the song server app.songbook.example:8880, which can't be had here. It listens
 * on 127.0.0.1:8880 and answers GET /api/appSong/v2?hymnalId=N&time=MS with the hymns of book N
 * that changed after MS, as [[id, number, "title", "data", "tonality"], ...], read anew for each
 * request from a data file of one hymn a line, tab-separated: book id, hymn id, number, time it
 * last changed (ms), tonality, title, text. It prints each POST /api/errorReport.
 *
 * Run: java stubs/SongServer.java [data file, stubs/songs.tsv by default]
 */
public class SongServer {
    /** The error reports received, in order. */
    public static final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws IOException {
        start(Path.of(args.length > 0 ? args[0] : "stubs/songs.tsv"));
        System.out.println("Song server stand-in on 127.0.0.1:8880");
    }

    public static HttpServer start(Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8880), 0);
        server.createContext("/api/appSong/v2", exchange -> {
            String query = "&" + exchange.getRequestURI().getQuery() + "&";
            String book = query.replaceFirst(".*&hymnalId=([^&]*)&.*", "$1");
            long time = Long.parseLong(query.replaceFirst(".*&time=([^&]*)&.*", "$1"));
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String line : Files.readAllLines(data)) {
                String[] f = line.split("\t");
                if (f.length == 7 && f[0].equals(book) && Long.parseLong(f[3]) > time)
                    json.add("[" + f[1] + "," + f[2] + "," + quote(f[5]) + "," + quote(f[6]) + "," + quote(f[4]) + "]");
            }
            send(exchange, json.toString());
        });
        server.createContext("/api/errorReport", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Error report: " + report);
            reports.add(report);
            send(exchange, "");
        });
        server.start();
        return server;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
