// A stand-in for the remote media server / SHOUTcast stream server: serves the files of a folder and a live stream.
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the files of its folder by name, a SHOUTcast-style live stream at /stream (the audio of
 * stream_source.wav, repeated at its own pace until the client goes away) and the stream's status
 * page /7.html with figures counted from its own /stream connections. Listens on the loopback
 * address only.
 */
public class MediaServer {
    public static final String STREAM_SOURCE = "stream_source.wav";

    private final int requestedPort;
    private final File folder;
    private volatile String title = "Media Server Live";
    private volatile int bitrate = 64;
    /**
     * Here maxListeners is only reported on /7.html, and every /stream client is let in past it,
     * unlike a SHOUTcast server, which turns listeners away once it is full.
     */
    private volatile int maxListeners = 32;

    private HttpServer server;
    private ExecutorService executor;
    private int currentListeners;
    private int peakListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<InetAddress>();

    public MediaServer(int port, File folder) {
        this.requestedPort = port;
        this.folder = folder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    /** The port it listens on; with port 0 asked for, the one the system chose. */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        // Each stream listener holds a thread until it disconnects.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if ("/stream".equals(path)) {
                        stream(exchange);
                    } else if ("/7.html".equals(path)) {
                        status(exchange);
                    } else {
                        file(exchange, path.substring(path.lastIndexOf('/') + 1));
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.length() == 0 || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private void status(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            // The fields follow the SHOUTcast /7.html order, but the last one here is the station
            // title, where a SHOUTcast server gives the title of the song now playing.
            figures = currentListeners + "," + (new File(folder, STREAM_SOURCE).isFile() ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + title;
        }
        String page = "<html><body>" + figures + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the source's WAV header once, with open-ended sizes, then its samples over and over,
     * a quarter second at a time at the file's byte rate.
     */
    private void stream(HttpExchange exchange) throws IOException {
        File source = new File(folder, STREAM_SOURCE);
        if (!source.isFile()) {
            send(exchange, 404, "text/plain", "No stream source".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] wav = Files.readAllBytes(source.toPath());
        int data = findChunk(wav, "data");
        int fmt = findChunk(wav, "fmt ");
        int byteRate = fmt < 0 ? 0 : readInt(wav, fmt + 16);
        if (data < 0 || byteRate <= 0) {
            send(exchange, 500, "text/plain", "Bad stream source".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] header = Arrays.copyOf(wav, data + 8);
        writeInt(header, 4, 0xffffffff);
        writeInt(header, data + 4, 0xffffffff);
        byte[] samples = Arrays.copyOfRange(wav, data + 8, Math.min(wav.length, data + 8 + readInt(wav, data + 4)));

        // Request headers are never read, so an Icy-MetaData request gets no in-stream title
        // updates, unlike SHOUTcast, which then inserts metadata every icy-metaint bytes.
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.getResponseHeaders().set("icy-name", title);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-pub", "0");
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            // The listener gets an HTTP 200 status line here, where a SHOUTcast version 1 server
            // answers with ICY 200 OK.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            int slice = Math.max(1, byteRate / 4);
            int offset = 0;
            while (!Thread.currentThread().isInterrupted()) {
                int count = Math.min(slice, samples.length - offset);
                out.write(samples, offset, count);
                out.flush();
                offset = (offset + count) % samples.length;
                Thread.sleep(count * 1000L / byteRate);
            }
        } catch (IOException | InterruptedException ex) {
            // The client went away or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /** The offset of a RIFF chunk's id, or -1. */
    private static int findChunk(byte[] wav, String id) {
        int offset = 12;
        while (offset + 8 <= wav.length) {
            if (new String(wav, offset, 4, StandardCharsets.US_ASCII).equals(id)) {
                return offset;
            }
            int size = readInt(wav, offset + 4);
            offset += 8 + size + (size & 1);
        }
        return -1;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void writeInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte)(value >> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8000;
        File folder = new File("stubs/mediaserver/files");
        String title = null;
        int bitrate = -1;
        int max = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--folder".equals(args[i])) {
                folder = new File(args[i + 1]);
            } else if ("--title".equals(args[i])) {
                title = args[i + 1];
            } else if ("--bitrate".equals(args[i])) {
                bitrate = Integer.parseInt(args[i + 1]);
            } else if ("--max".equals(args[i])) {
                max = Integer.parseInt(args[i + 1]);
            } else {
                System.err.println("Unknown option " + args[i]);
                System.exit(2);
            }
        }
        MediaServer server = new MediaServer(port, folder);
        if (title != null) {
            server.setTitle(title);
        }
        if (bitrate >= 0) {
            server.setBitrate(bitrate);
        }
        if (max >= 0) {
            server.setMaxListeners(max);
        }
        server.start();
        System.out.println("Media server on http://localhost:" + server.getPort() + "/ serving " + folder.getAbsolutePath());
    }
}
