/*
 * Replacement for the clock's image server, which can't be had here. It listens on 127.0.0.1 and
 * answers GET ?hour=H&minute=M&width=W&height=HT with a zip holding one entry, "HHMM.jpg": a
 * W x HT JPEG of one colour made from the hour and minute. It asks for the HTTP Basic credentials
 * that it was started with first (401 with a Basic challenge); numbers missing or not numbers get 400.
 */
package imageserver;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ImageServer {
	private final HttpServer server;

	public ImageServer(int port, final String user, final String password) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpContext context = server.createContext("/", exchange -> {
			try {
				answer(exchange);
			} finally {
				exchange.close();
			}
		});
		context.setAuthenticator(new BasicAuthenticator("images") {
			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		byte[] body;
		int code = 200;
		try {
			int hour = Integer.parseInt(query.get("hour"));
			int minute = Integer.parseInt(query.get("minute"));
			body = zip(String.format("%02d%02d.jpg", hour, minute),
					jpeg(Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")),
							new Color((hour * 10) % 256, (minute * 4) % 256, 128)));
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
		} catch (IllegalArgumentException e) {
			code = 400;
			body = "hour, minute, width and height must be numbers\n".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] jpeg(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static byte[] zip(String name, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}
}
