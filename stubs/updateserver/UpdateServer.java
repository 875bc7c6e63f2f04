// Stand-in for TallaVex's update server (UpdateCanvas): serves a text file on this machine, e.g. `java -cp target/classes updateserver.UpdateServer 8765 update.txt`.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Answers every GET on the loopback address with the file's text: the latest version on the
 * first line, when the next one comes out on the second. Arguments: port (8765, the port
 * UpdateCanvas.address names) and file (update.txt).
 */
public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final File file = new File(args.length > 1 ? args[1] : "update.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Update server on http://localhost:" + port + "/ serving " + file.getAbsolutePath());
    }
}
