/*
 * Stand-in for the outside hosts that the app reaches over HTTP: the stream servers, the logo
 * servers and the host of the online playlist. It is not part of the app. It serves the files of
 * stubs/www on 127.0.0.1:18080 and answers 404 for anything else. A stream asked for with
 * "Icy-MetaData: 1" that has a .txt file beside it carries that text as its ICY StreamTitle.
 * The tests and the start command run it in-process.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StreamHost {
    public static final int PORT = 18080;
    public static final String ROOT = "http://127.0.0.1:" + PORT + "/";
    /** Audio bytes between two ICY metadata blocks. */
    private static final int META_INTERVAL = 4000;
    private static final File FILES = new File("stubs/www");
    private static ServerSocket server;

    private StreamHost() { }

    /** Starts the host once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stream-host");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            boolean icy = false;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                icy |= h.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = socket.getOutputStream();
            String path = request[1].replaceFirst("\\?.*", "");
            File file = new File(FILES, path);
            if (path.contains("..") || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            File title = new File(file.getPath().replaceFirst("\\.[^.]*$", ".txt"));
            String headers = "";
            if (icy && !file.equals(title) && title.isFile()) {
                body = withIcyTitle(body, new String(Files.readAllBytes(title.toPath()), StandardCharsets.UTF_8).trim());
                // Lowercase, as the player looks the header up by this exact name.
                headers = "icy-metaint: " + META_INTERVAL + "\r\n";
            }
            String type = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".png") ? "image/png" : "audio/x-mpegurl";
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
                    + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /** Puts a metadata block after every META_INTERVAL audio bytes: the title first, then empty ones. */
    private static byte[] withIcyTitle(byte[] audio, String title) {
        byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (meta.length + 15) / 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < audio.length; at += META_INTERVAL) {
            out.write(audio, at, Math.min(META_INTERVAL, audio.length - at));
            if (at + META_INTERVAL > audio.length) break;
            if (at == 0) {
                out.write(blocks);
                out.write(meta, 0, meta.length);
                out.write(new byte[blocks * 16 - meta.length], 0, blocks * 16 - meta.length);
            } else {
                out.write(0);
            }
        }
        return out.toByteArray();
    }
}
