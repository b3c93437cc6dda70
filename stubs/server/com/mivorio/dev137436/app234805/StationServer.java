package com.mivorio.dev137436.app234805;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN: a radio station cannot be had here, so this small server on 127.0.0.1 plays one.
 * It is not part of the app; tests and the README's start command run it. It streams the app's
 * own tagged MP3 (src/main/assets/audio/mivorio_jingle.mp3) and reports its own live counts.
 *
 *   /stream/NAME          a live stream (audio/mpeg, the MP3's frames repeated at its own pace,
 *                         bounded); counted as a current listener while the connection is open
 *   /files/NAME.mp3       the MP3 file, with Content-Length; any other /files/ name answers
 *                         text/html, as a web page does where a file was expected
 *   /playlists/NAME.pls   a playlist (also NAME.m3u) of this server's /stream/NAME and
 *                         /files/NAME.mp3, addressed by the request's Host
 *   /7.html               Shoutcast-style statistics:
 *                         current,status,peak,max,unique,bitrate,song title
 */
public final class StationServer {

    static final String MP3 = "src/main/assets/audio/mivorio_jingle.mp3";
    static final int MAX_LISTENERS = 32;
    static final int STREAM_REPEATS = 40;
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] file;
    private final int audioStart;
    private final int bitrate;
    private final String title;
    private final int seconds;
    private final Set<InetAddress> clients = new HashSet<>();
    private int current;
    private int peak;

    private StationServer(int port) throws IOException {
        file = Files.readAllBytes(Paths.get(MP3));
        // ID3v2 header: "ID3", version, flags, tag size as four 7-bit bytes
        audioStart = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
        int header = file[audioStart + 1] & 0xff, index = (file[audioStart + 2] & 0xff) >> 4;
        bitrate = ((header & 0x08) != 0 ? MPEG1_KBPS : MPEG2_KBPS)[index];
        title = readTitle();
        seconds = (int) Math.ceil((file.length - audioStart) * 8.0 / (bitrate * 1000));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/stream/", this::stream);
        server.createContext("/files/", this::file);
        server.createContext("/playlists/", this::playlist);
        server.createContext("/7.html", this::stats);
        server.createContext("/", exchange -> send(exchange, 404, "text/html", "<html><body>Not found</body></html>"));
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // The text of the ID3v2 TIT2 frame (frame sizes are plain in v2.3, 7-bit bytes in v2.4)
    private String readTitle() {
        Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        for (int at = 10; at + 10 < audioStart && file[at] != 0; ) {
            int shift = file[3] == 4 ? 7 : 8, size = 0;
            for (int i = 4; i < 8; i++) {
                size = size << shift | (file[at + i] & 0xff);
            }
            if (new String(file, at, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
                return new String(file, at + 11, size - 1, encodings[file[at + 10]]).replace("\0", "");
            }
            at += 10 + size;
        }
        return "";
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (current >= MAX_LISTENERS) {
                send(exchange, 503, "text/html", "<html><body>Server full</body></html>");
                return;
            }
            current++;
            peak = Math.max(peak, current);
            clients.add(exchange.getRemoteAddress().getAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            for (int i = 0; i < STREAM_REPEATS; i++) {
                out.write(file, audioStart, file.length - audioStart);
                out.flush();
                Thread.sleep((file.length - audioStart) * 8L / bitrate);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith(".mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        } else {
            send(exchange, 200, "text/html", "<html><body>This page is not an audio file.</body></html>");
        }
    }

    private void playlist(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/playlists/".length(), Math.max(path.lastIndexOf('.'), "/playlists/".length()));
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String live = host + "/stream/" + name, recorded = host + "/files/" + name + ".mp3";
        if (path.endsWith(".pls")) {
            send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                    + "File1=" + live + "\nTitle1=" + name + " (live)\nLength1=-1\n"
                    + "File2=" + recorded + "\nTitle2=" + title + "\nLength2=" + seconds + "\nVersion=2\n");
        } else if (path.endsWith(".m3u")) {
            send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + name + " (live)\n" + live
                    + "\n#EXTINF:" + seconds + "," + title + "\n" + recorded + "\n");
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    private void stats(HttpExchange exchange) throws IOException {
        String counts;
        synchronized (this) {
            // status 1: its source, the MP3, is on the air
            counts = String.join(",", Arrays.asList(String.valueOf(current), "1", String.valueOf(peak),
                    String.valueOf(MAX_LISTENERS), String.valueOf(clients.size()), String.valueOf(bitrate), title));
        }
        send(exchange, 200, "text/html", "<html><body>" + counts + "</body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
