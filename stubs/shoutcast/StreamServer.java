// Stand-in for a Shoutcast-style radio server and a web host, for trying the app and its tests
// on this machine. It serves the files of one folder, loops the folder's stream.ogg as a live
// stream at /live (paced at the stream's bitrate) and writes the Shoutcast /7.html stats page.
// Listens on localhost only. Run: java -Dstream.port=8000 stubs/shoutcast/StreamServer.java [folder]
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("m3u", "audio/x-mpegurl");
        TYPES.put("html", "text/html");
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final File streamFile;
    private final int maxListeners = Integer.getInteger("stream.maxListeners", 32);
    /** Addresses of the clients on /live now, one entry per connection. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    private StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        streamFile = new File(folder, "stream.ogg");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StreamServer start(int port, File folder) throws IOException {
        return new StreamServer(port, folder);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stream.port", 8000);
        File folder = new File(args.length > 0 ? args[0] : "stubs/www");
        start(port, folder);
        System.out.println("Stream server on http://localhost:" + port + "/ serving " + folder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", stats().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String name = file.getName();
                    String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                    send(exchange, 200, type != null ? type : "application/octet-stream",
                            Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private synchronized String stats() throws IOException {
        boolean up = streamFile.isFile();
        byte[] stream = up ? Files.readAllBytes(streamFile.toPath()) : new byte[0];
        return "<html><body>" + listeners.size() + "," + (up ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + new HashSet<>(listeners).size() + ","
                + (up ? bitrate(stream) / 1000 : 0) + "," + (up ? title(stream) : "") + "</body></html>";
    }

    /** Loops the stream file to the client at its bitrate until the client leaves. */
    private void live(HttpExchange exchange) throws IOException {
        if (!streamFile.isFile()) {
            send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            byte[] stream = Files.readAllBytes(streamFile.toPath());
            int bytesPerSecond = Math.max(1, (int) (bitrate(stream) / 8));
            int chunk = Math.max(1, bytesPerSecond / 10);
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long begin = System.currentTimeMillis();
            long sent = 0;
            for (int offset = 0; ; ) {
                int n = Math.min(chunk, stream.length - offset);
                out.write(stream, offset, n);
                out.flush();
                offset = (offset + n) % stream.length;
                sent += n;
                long due = begin + sent * 1000 / bytesPerSecond;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // The client left or the server stops.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    /** Bits per second of an Ogg Vorbis file: its size over its duration (last granule / rate). */
    private static long bitrate(byte[] ogg) {
        int id = indexOf(ogg, "\u0001vorbis", 0);
        int lastPage = -1;
        for (int i = indexOf(ogg, "OggS", 0); i >= 0; i = indexOf(ogg, "OggS", i + 4)) {
            lastPage = i;
        }
        if (id < 0 || lastPage < 0) return 0;
        long rate = readLittleEndian(ogg, id + 12, 4);
        long samples = readLittleEndian(ogg, lastPage + 6, 8);
        return samples > 0 ? ogg.length * 8L * rate / samples : 0;
    }

    /** "ARTIST - TITLE" from the Vorbis comments, or the file's name when it has no title. */
    private String title(byte[] ogg) {
        Map<String, String> tags = new HashMap<>();
        int at = indexOf(ogg, "\u0003vorbis", 0);
        if (at >= 0) {
            at += 7;
            at += 4 + (int) readLittleEndian(ogg, at, 4);
            long count = readLittleEndian(ogg, at, 4);
            at += 4;
            for (long i = 0; i < count && at + 4 <= ogg.length; i++) {
                int length = (int) readLittleEndian(ogg, at, 4);
                String tag = new String(ogg, at + 4, Math.min(length, ogg.length - at - 4), StandardCharsets.UTF_8);
                at += 4 + length;
                int eq = tag.indexOf('=');
                if (eq > 0) tags.put(tag.substring(0, eq).toUpperCase(), tag.substring(eq + 1));
            }
        }
        String title = tags.get("TITLE");
        if (title == null) return streamFile.getName().replaceFirst("\\.[^.]*$", "");
        return tags.containsKey("ARTIST") ? tags.get("ARTIST") + " - " + title : title;
    }

    private static int indexOf(byte[] data, String text, int from) {
        byte[] pattern = text.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static long readLittleEndian(byte[] data, int at, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[at + i] & 0xff);
        }
        return value;
    }
}
