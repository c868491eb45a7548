import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the licence server that VerifyScreen posts its code to. It runs on this machine
 * only and ALWAYS REFUSES: the phone reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), whatever host the URL names.
 *
 * Request body: writeUTF of "uid=...&pwd=CODE&aid=...&iss=...". Answer: status 200, then
 * writeInt(result) and writeUTF(text); result 0 would mean accepted, so it is never 0 here.
 *
 * Usage: java LicenceServer [port]   (default 8089)
 */
public final class LicenceServer implements HttpHandler {
	public static final int REFUSED = 1;

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new LicenceServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) {
		try {
			String body = new DataInputStream(exchange.getRequestBody()).readUTF();
			String code = "";
			String[] pairs = body.split("&");
			for (int i = 0; i < pairs.length; i++) {
				if (pairs[i].startsWith("pwd="))
					code = pairs[i].substring(4);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(REFUSED);
			out.writeUTF("验证码" + code + "无效");
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("licence stand-in refusing every code on 127.0.0.1:" + port);
	}
}
