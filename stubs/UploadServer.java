/*
 * Stand-in for the back-end upload server, which is not part of this project and cannot be had
 * here. It listens on 127.0.0.1, stores each PUT body as a new file in FOLDER, prints what it
 * stored and answers 200.
 *
 * Start: java stubs/UploadServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int code = 405;
            if ("PUT".equals(exchange.getRequestMethod())) {
                File file = File.createTempFile("upload-", ".csv", folder);
                try (InputStream body = exchange.getRequestBody()) {
                    Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("Stored PUT " + exchange.getRequestURI() + " in " + file);
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
