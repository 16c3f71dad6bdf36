package fooddb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the online food database servers the paid program downloads from
 * (fooddb-primary.example, fooddb-mirror.example and food-pictures.example): a plain file server
 * on this machine. It serves the files of the data folder beside it by path, /data/<archive>.zip
 * and /data/FoodPictures/<file>, as they are, and answers 404 for anything else. The app reaches
 * it through the JVM's proxy settings (http.proxyHost/http.proxyPort and https.*), which send the
 * app's requests for any host to this server; https requests fail here (no tunnel), which sends
 * the app to its http mirror.
 *
 * Data (data/): UKnopics.zip (short lines: id, name, carbohydrate per 100 g), UKpics.zip (long
 * lines with category, weights and volumes, and a dish picture), spainBEDCA.zip (a web page, not a
 * zip), FoodPictures/list.txt and FoodPictures/paella_medium.png. The other archive names the app
 * asks for are missing on purpose (404).
 *
 * Run: java stubs/fooddb/FoodDbServer.java [port] [folder holding data/]  (defaults 8080, stubs/fooddb)
 */
public class FoodDbServer {

	private final HttpServer server;
	private final File data;
	/** The paths asked for, in order, as a server's access log. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public FoodDbServer(int port, File root) throws IOException {
		this.data = new File(root, "data").getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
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

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File root = new File(args.length > 1 ? args[1] : "stubs/fooddb");
		new FoodDbServer(port, root).start();
		System.out.println("FoodDbServer: serving " + new File(root, "data").getAbsolutePath() + " on 127.0.0.1:" + port);
	}
}
