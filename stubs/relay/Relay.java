/*
 * Stand-in for the internet relay behind connection type 3 ("internet"), the outside service
 * that ProxyConnector connects to. This one runs on this machine and listens on 127.0.0.1 only.
 *
 * Start (after the build):  java -cp target/classes relay.Relay [phonePort [clientPort]]
 * (or Relay.start(phonePort, clientPort) in the same process; close() takes it down).
 * Defaults: the phone connects to 2200 (the app's relay_address), FTP clients to 2221.
 *
 * Phone side, lines in ASCII ending in "\n":
 *   HELLO <id>   registers the phone; the relay answers "ID <id>", the id asked for when it is
 *                free and well formed, a new one otherwise. The connection stays open.
 *   CLIENT <n>   (relay to phone) an FTP client gave this phone's id as USER.
 *   JOIN <n>     on a new connection: the relay sends the client's USER line over it and from
 *                then on passes the bytes of client n's control connection both ways.
 *   PASV         on a new connection: the relay answers "PORT <p>", waits up to 20 s for the FTP
 *                client on 127.0.0.1:<p>, then passes that data connection's bytes both ways.
 * FTP client side: the relay greets it with 220 and waits for "USER <id>"; the phone registered
 * under that id answers everything from then on.
 */
package relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class Relay {
    private static final int WAIT_MS = 20000;
    private static final String ID_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final SecureRandom random = new SecureRandom();
    // Registered phones by user id, and FTP clients waiting for their phone to join
    private final Map<String, Socket> phones = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Socket>> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger nextClient = new AtomicInteger(1);

    private ServerSocket phoneServer;
    private ServerSocket clientServer;
    private Thread[] acceptors;

    public static void main(String[] args) throws IOException {
        int phonePort = args.length > 0 ? Integer.parseInt(args[0]) : 2200;
        int clientPort = args.length > 1 ? Integer.parseInt(args[1]) : 2221;
        start(phonePort, clientPort);
    }

    /** Listens on the two ports (0: any free one); the relay runs on its own threads until close(). */
    public static Relay start(int phonePort, int clientPort) throws IOException {
        Relay relay = new Relay();
        relay.phoneServer = new ServerSocket(phonePort, 50, relay.loopback);
        relay.clientServer = new ServerSocket(clientPort, 50, relay.loopback);
        System.out.println("relay: phones on 127.0.0.1:" + relay.phoneServer.getLocalPort()
                + ", FTP clients on 127.0.0.1:" + relay.clientServer.getLocalPort());
        relay.acceptors = new Thread[] {
            start(() -> relay.acceptAll(relay.clientServer, relay::handleClient)),
            start(() -> relay.acceptAll(relay.phoneServer, relay::handlePhone))
        };
        return relay;
    }

    public int clientPort() {
        return clientServer.getLocalPort();
    }

    /** The user ids of the phones registered now. */
    public Set<String> phoneIds() {
        return Set.copyOf(phones.keySet());
    }

    /** Stops listening and ends every phone's registration, as when the relay goes down. */
    public void close() throws IOException, InterruptedException {
        phoneServer.close();
        clientServer.close();
        phones.values().forEach(Relay::close);
        // The ports are free once the threads waiting on them have left
        for (Thread t : acceptors) t.join();
    }

    private void acceptAll(ServerSocket server, Consumer<Socket> handler) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                start(() -> handler.accept(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handlePhone(Socket socket) {
        try {
            String line = readLine(socket.getInputStream());
            if (line == null) {
                close(socket);
            } else if (line.startsWith("HELLO")) {
                register(socket, line.substring(5).trim().toUpperCase(Locale.ROOT));
            } else if (line.startsWith("JOIN ")) {
                CompletableFuture<Socket> client = waiting.remove(line.substring(5).trim());
                if (client == null) close(socket); else client.complete(socket);
            } else if (line.equals("PASV")) {
                passive(socket);
            } else {
                close(socket);
            }
        } catch (IOException e) {
            close(socket);
        }
    }

    private void register(Socket socket, String asked) throws IOException {
        String id = asked;
        if (!id.matches("[A-Z0-9]{4,16}") || phones.putIfAbsent(id, socket) != null) {
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append(ID_LETTERS.charAt(random.nextInt(ID_LETTERS.length())));
                id = sb.toString();
            } while (phones.putIfAbsent(id, socket) != null);
        }
        System.out.println("relay: phone registered as " + id);
        try {
            send(socket, "ID " + id + "\n");
            // Nothing more comes from the phone; the end of the stream ends the registration.
            while (socket.getInputStream().read() != -1) {
                // ignored
            }
        } finally {
            phones.remove(id, socket);
            close(socket);
            System.out.println("relay: phone " + id + " left");
        }
    }

    private void passive(Socket phoneData) throws IOException {
        Socket clientData;
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            server.setSoTimeout(WAIT_MS);
            send(phoneData, "PORT " + server.getLocalPort() + "\n");
            clientData = server.accept();
        } catch (SocketTimeoutException e) {
            close(phoneData);
            return;
        }
        pipe(clientData, phoneData);
    }

    private void handleClient(Socket client) {
        try {
            send(client, "220 PCtoMobile relay ready\r\n");
            String line;
            while ((line = readLine(client.getInputStream())) != null) {
                String upper = line.toUpperCase(Locale.ROOT);
                if (upper.startsWith("USER ")) {
                    Socket phone = phones.get(line.substring(5).trim().toUpperCase(Locale.ROOT));
                    if (phone == null) {
                        send(client, "530 No phone with this user id\r\n");
                    } else {
                        handOver(client, phone, line);
                        return;
                    }
                } else if (upper.equals("QUIT")) {
                    send(client, "221 Goodbye\r\n");
                    break;
                } else {
                    send(client, "530 Login first with USER and PASS\r\n");
                }
            }
        } catch (Exception e) {
            System.out.println("relay: client: " + e);
        }
        close(client);
    }

    private void handOver(Socket client, Socket phone, String userLine) throws Exception {
        String n = String.valueOf(nextClient.getAndIncrement());
        CompletableFuture<Socket> joined = new CompletableFuture<>();
        waiting.put(n, joined);
        try {
            send(phone, "CLIENT " + n + "\n");
            Socket phoneSide = joined.get(WAIT_MS, TimeUnit.MILLISECONDS);
            send(phoneSide, userLine + "\r\n");
            pipe(client, phoneSide);
        } catch (Exception e) {
            waiting.remove(n);
            send(client, "421 The phone did not answer\r\n");
            throw e;
        }
    }

    // Passes bytes both ways; when either side ends, both connections are closed.
    private void pipe(Socket a, Socket b) {
        start(() -> copy(a, b));
        copy(b, a);
    }

    private void copy(Socket from, Socket to) {
        byte[] buffer = new byte[65536];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        }
        close(from);
        close(to);
    }

    // One line without its CR LF, read byte by byte so nothing after it is taken; null at the end
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void send(Socket socket, String text) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }
}
