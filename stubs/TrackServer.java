/*
 * Stand-in for the collector server that receives the reports of TrackService; the real one
 * can't be had here. Run: java stubs/TrackServer.java [port] (default 8080, localhost only).
 * A POST to /track with a non-empty apikey and a body that is a JSON object gets 200: the report
 * is printed with its apikey on one line, and the line is appended to target/track-reports.txt.
 * Any other request gets 400 with the reason.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class TrackServer {
	static final Path REPORTS = Path.of("target", "track-reports.txt");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/track", TrackServer::handle);
		server.start();
		System.out.println("collector listening on http://localhost:" + port + "/track");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String apiKey = parameter(exchange.getRequestURI().getRawQuery(), "apikey");
		String error = null;
		if (!"POST".equals(exchange.getRequestMethod())) {
			error = "only POST is accepted";
		} else if (apiKey == null || apiKey.isEmpty()) {
			error = "apikey is missing";
		} else {
			String trimmed = body.trim();
			try {
				if (!trimmed.startsWith("{") || new Json(trimmed).value() != trimmed.length()) {
					error = "body is not a JSON object";
				}
			} catch (IllegalArgumentException e) {
				error = "body is not JSON: " + e.getMessage();
			}
		}
		String answer;
		int code;
		if (error == null) {
			String line = "apikey=" + apiKey + " " + body.replace('\n', ' ') + "\n";
			System.out.print(line);
			Files.createDirectories(REPORTS.getParent());
			Files.writeString(REPORTS, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			answer = "ok";
			code = 200;
		} else {
			answer = error;
			code = 400;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String parameter(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && pair.substring(0, equals).equals(name)) {
				return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** checks JSON text; value() reads one value and returns the position after it */
	static class Json {
		final String text;
		int at;

		Json(String text) {
			this.text = text;
		}

		int value() {
			space();
			char c = peek();
			if (c == '{') {
				list('}', true);
			} else if (c == '[') {
				list(']', false);
			} else if (c == '"') {
				string();
			} else if (text.startsWith("true", at) || text.startsWith("null", at)) {
				at += 4;
			} else if (text.startsWith("false", at)) {
				at += 5;
			} else {
				int start = at;
				while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
					at++;
				}
				try {
					Double.parseDouble(text.substring(start, at));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
				}
			}
			space();
			return at;
		}

		void list(char end, boolean object) {
			at++;
			space();
			if (peek() == end) {
				at++;
				return;
			}
			while (true) {
				if (object) {
					space();
					string();
					space();
					expect(':');
				}
				value();
				char c = peek();
				at++;
				if (c == end) {
					return;
				}
				if (c != ',') {
					throw new IllegalArgumentException("expected ',' or '" + end + "' at " + (at - 1));
				}
			}
		}

		void string() {
			expect('"');
			while (peek() != '"') {
				at += peek() == '\\' ? 2 : 1;
			}
			at++;
		}

		void expect(char c) {
			if (peek() != c) {
				throw new IllegalArgumentException("expected '" + c + "' at " + at);
			}
			at++;
		}

		char peek() {
			if (at >= text.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			return text.charAt(at);
		}

		void space() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
		}
	}
}
