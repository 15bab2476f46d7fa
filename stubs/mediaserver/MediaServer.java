package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the remote media servers (audio files, M3U playlists, a
 * SHOUTcast-style live stream) that the app's playlists point at, serving a
 * local folder on localhost, for tests and for running the app here.
 */
public class MediaServer {
    /** Path of the live stream. */
    public static final String LIVE_PATH = "/live";
    private static final String STATS_PATH = "/7.html";

    private final File root;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private final int requestedPort;
    private volatile String streamFile;
    private volatile int streamSeconds = 30;
    private volatile int maxListeners = 32;
    private volatile int bitrate = 128;
    private volatile String songTitle = "Unknown";
    private HttpServer server;
    private ExecutorService executor;

    /** Creates a server for the given folder; call {@link #start()} to bind it. */
    public MediaServer(File root) {
        this(root, 0);
    }

    /** Creates a server for the given folder on a given port (0 for any free one). */
    public MediaServer(File root, int port) {
        this.root = root.getAbsoluteFile();
        this.requestedPort = port;
    }

    /** Binds to 127.0.0.1 and starts serving. */
    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops the server; open live streams end (their threads are interrupted). */
    public synchronized void stop() {
        if (server != null) {
            executor.shutdownNow();
            server.stop(0);
            server = null;
        }
    }

    /** Returns the bound port (or the requested one before start). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** Returns the full URL of a path on this server, e.g. url("/a.mp3"). */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** Sets the file (relative to root) that /live loops over. */
    public void setStreamFile(String relativePath) {
        this.streamFile = relativePath;
    }

    /** Sets how long one /live connection lasts; 0 or less means no limit. */
    public void setStreamSeconds(int seconds) {
        this.streamSeconds = seconds;
    }

    /** Sets MAXLISTENERS reported by /7.html. */
    public void setMaxListeners(int max) {
        this.maxListeners = max;
    }

    /** Sets the bitrate in kbit/s (icy-br, /7.html and live pacing). */
    public void setBitrate(int kbps) {
        this.bitrate = kbps;
    }

    /** Sets SONGTITLE reported by /7.html. */
    public void setSongTitle(String title) {
        this.songTitle = title;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (LIVE_PATH.equals(path)) {
                serveLive(ex, head);
            } else if (STATS_PATH.equals(path)) {
                byte[] body = statsPage().getBytes(StandardCharsets.UTF_8);
                OutputStream out = ok(ex, head, "text/html", body.length);
                if (out != null) {
                    out.write(body);
                }
            } else {
                File file = resolve(path);
                if (file == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                OutputStream out = ok(ex, head, contentType(file.getName()), file.length());
                if (out != null) {
                    Files.copy(file.toPath(), out);
                }
            }
        } finally {
            ex.close();
        }
    }

    private String statsPage() {
        return "<html><body>" + currentListeners.get() + "," + (streamFileOrNull() != null ? 1 : 0)
                + "," + peakListeners.get() + "," + maxListeners + "," + uniqueListeners.size()
                + "," + bitrate + "," + songTitle + "</body></html>";
    }

    /** Sends 200 headers; returns the body stream, or null when no body follows. */
    private static OutputStream ok(HttpExchange ex, boolean head, String type, long length)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head || length == 0) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(200, -1);
            return null;
        }
        ex.sendResponseHeaders(200, length);
        return ex.getResponseBody();
    }

    private void serveLive(HttpExchange ex, boolean head) throws IOException {
        File file = streamFileOrNull();
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
        ex.getResponseHeaders().set("icy-name", "Live");
        if (head) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
        try {
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // Roughly real time for the configured bitrate: one chunk every 100 ms.
            int chunk = Math.max(1024, bitrate * 1000 / 8 / 10);
            int seconds = streamSeconds;
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : Long.MAX_VALUE;
            int pos = 0;
            while (System.currentTimeMillis() < end) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // Client went away or server stopped: just end the stream.
        } finally {
            currentListeners.decrementAndGet();
        }
    }

    /** Returns the stream file if it is set, exists and is not empty, else null. */
    private File streamFileOrNull() {
        String name = streamFile;
        File file = name == null ? null : resolve(name);
        return file != null && file.length() > 0 ? file : null;
    }

    /** Maps a path to a regular file under root, or null if missing or outside root. */
    private File resolve(String path) {
        try {
            String base = root.getCanonicalPath() + File.separator;
            File file = new File(root, path).getCanonicalFile();
            return file.getPath().startsWith(base) && file.isFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String contentType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "ogg": return "audio/ogg";
            case "m3u": return "audio/x-mpegurl";
            case "html": case "htm": return "text/html";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    /** Usage: java mediaserver.MediaServer FOLDER [PORT] [STREAM_FILE]. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java mediaserver.MediaServer FOLDER [PORT] [STREAM_FILE]");
            System.exit(2);
        }
        MediaServer ms = new MediaServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        ms.setStreamFile(args.length > 2 ? args[2] : null);
        ms.start();
        System.out.println(ms.url(""));
    }
}
