// Stand-in for the update server (https://updates.example) and the API server (https://api.example),
// which are not part of this project: a small HTTPS file server that serves the files of one folder,
// with its own certificate for those names. The hosts file stubs/hosts and a trust store point the
// names at this machine. Run it on its own with
//   java -Dstub.keystore=target/stub-server.p12 -Dstub.password=stubpass stubs/server/StubServer.java FOLDER [PORT]
package dev.aon.avatar.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements Closeable {
    private final ServerSocket socket;
    private final Path root;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private StubServer(ServerSocket socket, Path root) {
        this.socket = socket;
        this.root = root.toAbsolutePath().normalize();
    }

    /** Serves [root] over HTTPS on the loopback [port], with the key store named by -Dstub.keystore. */
    public static StubServer start(Path root, int port) throws Exception {
        char[] password = System.getProperty("stub.password", "stubpass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "target/stub-server.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ServerSocket socket = tls.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        StubServer server = new StubServer(socket, root);
        server.pool.execute(server::accept);
        return server;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> answer(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void answer(Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            String[] request = line(in).split(" ");
            while (!line(in).isEmpty()) { /* headers are not needed */ }
            String path = request.length > 1 ? URLDecoder.decode(request[1].split("\\?")[0], StandardCharsets.UTF_8) : "/";
            Path file = root.resolve(path.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String type = path.endsWith(".json") ? "application/json; charset=utf-8" : "application/vnd.android.package-archive";
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + Files.size(file)
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (request[0].equals("GET")) Files.copy(file, out);
            out.flush();
        } catch (IOException ignored) {
            // The client went away; nothing is left to answer.
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) if (b != '\r') bytes.write(b);
        return bytes.toString(StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
        socket.close();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Serving " + args[0] + " on https://updates.example and https://api.example");
    }
}
