package fooddb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the online food database servers the paid program downloads from
 * (fooddb-primary.example, fooddb-mirror.example and food-pictures.example): an https file server
 * on this machine. It serves the files of the data folder beside it by path, /data/<archive>.zip
 * and /data/FoodPictures/<file>, as they are, and answers 404 for anything else. The app reaches
 * it through the JVM's proxy settings (https.proxyHost/https.proxyPort), which send the app's
 * https requests for any host to this server's port as a CONNECT; the port joins each CONNECT to
 * the TLS server and closes any other request (plain http is not served). The TLS certificate is
 * self-signed for the three hosts, made at each start by the JDK's keytool in a temporary folder;
 * a client trusts it through {@link #tls} (a device trusts a real server's CA instead).
 *
 * Data (data/): UKnopics.zip (short lines: id, name, carbohydrate per 100 g), UKpics.zip (long
 * lines with category, weights and volumes, and a dish picture), spainBEDCA.zip (a web page, not a
 * zip), FoodPictures/list.txt and FoodPictures/paella_medium.png. The other archive names the app
 * asks for are missing on purpose (404).
 *
 * Run: java stubs/fooddb/FoodDbServer.java [port] [folder holding data/]  (defaults 8080, stubs/fooddb)
 */
public class FoodDbServer {

	private final HttpsServer server;
	private final ServerSocket proxy;
	private final File data;
	/** The server's key and certificate; as a client's context it trusts this server. */
	public final SSLContext tls;
	/** The paths asked for, in order, as a server's access log. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public FoodDbServer(int port, File root) throws Exception {
		this.data = new File(root, "data").getCanonicalFile();
		File keys = new File(Files.createTempDirectory("fooddb").toFile(), "fooddb.p12");
		keys.getParentFile().deleteOnExit();
		keys.deleteOnExit();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", keys.getPath(), "-storepass", "fooddb", "-alias", "fooddb", "-keyalg", "RSA",
				"-dname", "CN=fooddb-primary.example",
				"-ext", "SAN=dns:fooddb-primary.example,dns:fooddb-mirror.example,dns:food-pictures.example").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, "fooddb".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "fooddb".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(store);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::serve);
		proxy = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
	}

	public int start() {
		server.start();
		new Thread(() -> {
			while (!proxy.isClosed())
				try {
					Socket client = proxy.accept();
					daemon(() -> tunnel(client));
				} catch (IOException closed) {
				}
		}).start();
		return proxy.getLocalPort();
	}

	public void stop() {
		try {
			proxy.close();
		} catch (IOException ignored) {
		}
		server.stop(0);
	}

	/** Answers a CONNECT as an https proxy does, then copies both ways between the client and the TLS server. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket tlsSide = new Socket("127.0.0.1", server.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			String head = "";
			for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) != -1;)
				head += (char) b;
			if (!head.startsWith("CONNECT "))
				return;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			daemon(() -> {
				try {
					in.transferTo(tlsSide.getOutputStream());
					tlsSide.shutdownOutput();
				} catch (IOException closed) {
				}
			});
			tlsSide.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException closed) {
		}
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + path);
		System.out.println("FoodDbServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		File file = path == null || !path.startsWith("/data/") ? null
				: new File(data, path.substring("/data/".length())).getCanonicalFile();
		if (file == null || !"GET".equals(exchange.getRequestMethod()) || !file.toPath().startsWith(data.toPath())
				|| !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File root = new File(args.length > 1 ? args[1] : "stubs/fooddb");
		new FoodDbServer(port, root).start();
		System.out.println("FoodDbServer: serving " + new File(root, "data").getAbsolutePath() + " on 127.0.0.1:" + port);
	}
}
