// One connection to the signalling stand-in (SignalServer): a JSON object per line each way. The
// native-library stand-in (ShadowZangiWrapper) holds one for the app; a test may open another to
// act as a second user.
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class SignalLink implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Socket socket;
    private final OutputStream out;
    private volatile long lastFrameTime;

    private SignalLink(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** Connects and hands each frame that arrives to onFrame, and null when the link closes. */
    public static SignalLink connect(String host, int port, Consumer<Map<String, Object>> onFrame) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 3000);
        return wrap(socket, onFrame);
    }

    static SignalLink wrap(Socket socket, Consumer<Map<String, Object>> onFrame) throws IOException {
        SignalLink link = new SignalLink(socket);
        Thread reader = new Thread(() -> link.read(onFrame), "signal-link " + socket.getPort());
        reader.setDaemon(true);
        reader.start();
        return link;
    }

    /** A link whose frames wait in a queue, for a test acting as a second user. */
    public static Queued open(String host, int port) throws IOException {
        Queued queued = new Queued();
        queued.link = connect(host, port, frame -> {
            if (frame != null) {
                queued.frames.add(frame);
            }
        });
        return queued;
    }

    @SuppressWarnings("unchecked")
    private void read(Consumer<Map<String, Object>> onFrame) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                lastFrameTime = System.currentTimeMillis();
                onFrame.accept(JSON.readValue(line, Map.class));
            }
        } catch (IOException closed) {
            // the link ends the same way whoever closed it
        }
        onFrame.accept(null);
    }

    /** Sends a frame made of key, value pairs. */
    public synchronized boolean send(Object... pairs) {
        Map<String, Object> frame = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            frame.put((String) pairs[i], pairs[i + 1]);
        }
        try {
            out.write((JSON.writeValueAsString(frame) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public long lastFrameTime() {
        return lastFrameTime;
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static class Queued implements AutoCloseable {
        private final BlockingQueue<Map<String, Object>> frames = new LinkedBlockingQueue<>();
        public SignalLink link;

        /** The next frame with the given event code, skipping others; fails after 10 s. */
        public Map<String, Object> await(int event) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                Map<String, Object> frame = frames.poll(left, TimeUnit.MILLISECONDS);
                if (frame != null && Integer.valueOf(event).equals(frame.get("ev"))) {
                    return frame;
                }
            }
            throw new AssertionError("no event " + event + " within 10 s");
        }

        @Override
        public void close() {
            link.close();
        }
    }
}
