/*
 * Stand-in for the game's server: a small HTTP server on 127.0.0.1 answering DataCollector's form
 * POSTs. ctrl.php and msgs.php answer from server/ctrl.json and server/msgs.json (stubs/server);
 * high scores are kept per mission in memory; telemetry and feedback are kept and printed.
 * Port: system property tossboss.port (default 8765).
 */
package com.elbevio.tossboss.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer server;
	private final Map<String, List<Map<String, String>>> scores = new HashMap<>();
	public final List<Map<String, String>> feedback = new ArrayList<>();
	public final List<Map<String, String>> telemetry = new ArrayList<>();

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static int port() {
		return Integer.getInteger("tossboss.port", DEFAULT_PORT);
	}

	public static void main(String[] args) throws IOException {
		new GameServer(port());
		System.out.println("Game server stand-in on http://127.0.0.1:" + port() + "/");
	}

	public int boundPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String answer;
		switch (path.substring(path.lastIndexOf('/') + 1)) {
		case "ctrl.php":
			answer = resource("server/ctrl.json");
			break;
		case "msgs.php":
			answer = resource("server/msgs.json");
			break;
		case "checkreg.php":
			answer = "0";
			break;
		case "addhigh.php":
			synchronized (scores) {
				Map<String, String> score = new HashMap<>();
				score.put("name", form.get("name"));
				score.put("score", form.get("score"));
				score.put("retirementFundValue", form.get("retirement"));
				score.put("datatag", form.get("dt"));
				scores.computeIfAbsent(form.get("mission"), k -> new ArrayList<>()).add(score);
			}
			answer = highScores(form.get("mission"));
			break;
		case "highscores.php":
			answer = highScores(form.get("mission"));
			break;
		case "telem.php":
			answer = keep(telemetry, form);
			break;
		case "feedback.php":
			answer = keep(feedback, form);
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String keep(List<Map<String, String>> list, Map<String, String> form) {
		synchronized (list) {
			list.add(form);
		}
		System.out.println("Game server stand-in got " + form);
		return "ok";
	}

	private String highScores(String mission) {
		List<Map<String, String>> list;
		synchronized (scores) {
			list = new ArrayList<>(scores.getOrDefault(mission, new ArrayList<>()));
		}
		list.sort((a, b) -> Long.compare(Long.parseLong(b.get("score")), Long.parseLong(a.get("score"))));
		StringBuilder json = new StringBuilder("[");
		for (Map<String, String> score : list) {
			json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(score.get("name")))
					.append(",\"score\":").append(Long.parseLong(score.get("score")))
					.append(",\"retirementFundValue\":").append(Long.parseLong(score.get("retirementFundValue")))
					.append(",\"datatag\":").append(quote(score.get("datatag"))).append("}");
		}
		return json.append("]").toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = GameServer.class.getClassLoader().getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
