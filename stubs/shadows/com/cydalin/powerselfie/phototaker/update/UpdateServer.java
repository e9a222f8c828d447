/*
 * Stand-in for the app's update server (which can't be had here): a small HTTP server on
 * 127.0.0.1 serving the version file that UpdateChecker reads. Point the app at it through the
 * setting "update_url" (Preferences) with url().
 */
package com.cydalin.powerselfie.phototaker.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UpdateServer {
	public static final String PATH = "/powerselfie/version.json";
	private final HttpServer server;

	private UpdateServer(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves versionFile (JSON: versionCode, versionName, content, url) at PATH; port 0 takes a
	 * free port.
	 */
	public static UpdateServer start(int port, final String versionFile) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = versionFile.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return new UpdateServer(server);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}
}
