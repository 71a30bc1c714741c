// Stand-in of the proxy-check web service (stubs/): GET /algo4.php?ip=X answers "yes" when X is listed in the file, else "no".
package proxycheck;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class ProxyCheck {

	// Arguments: PORT FILE, the file holding one proxy address a line; it is read again on each request.
	public static void main(String[] args) throws IOException {
		Path proxies = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/algo4.php", exchange -> {
			String ip = exchange.getRequestURI().getQuery().replaceFirst("^ip=", "");
			byte[] answer = (Files.readAllLines(proxies).stream().anyMatch(line -> line.trim().equals(ip)) ? "yes" : "no").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("Proxy check service on http://127.0.0.1:" + args[0] + "/algo4.php?ip=");
	}
}
