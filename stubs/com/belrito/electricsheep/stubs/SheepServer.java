package com.belrito.electricsheep.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the sheep server, which can't be had here: a small HTTP server on 127.0.0.1 over a
 * flock folder of GGGGG=IIIII=FFFFF=LLLLL.shp files. It answers the redir query with its own base,
 * lists the flock (gzip XML, built from the file names and sizes), serves the files and records
 * the votes it gets. The app reaches it through the JVM's http.proxyHost / http.proxyPort.
 * Run: java -cp target/classes com.belrito.electricsheep.stubs.SheepServer FLOCK_DIR [PORT]
 */
public class SheepServer {
	private static final Pattern SHEEP = Pattern.compile("^(\\d{5})=(\\d{5})=(\\d{5})=(\\d{5})\\.shp$");

	private final HttpServer server;
	private final File flock;
	/** Votes received, each "id:+1" or "id:-1". */
	public final List<String> votes = Collections.synchronizedList(new ArrayList<String>());

	public SheepServer(File flock, int port) throws IOException {
		this.flock = flock;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/query.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				reply(ex, 200, ("<?xml version=\"1.0\"?><query><redir host=\"" + getBase() + "\"/></query>").getBytes("UTF-8"));
			}
		});
		server.createContext("/cgi/list", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				reply(ex, 200, gzip(list()));
			}
		});
		server.createContext("/cgi/vote", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String id = param(ex, "id"), vote = param(ex, "vote");
				if (id == null || !("1".equals(vote) || "-1".equals(vote))) {
					reply(ex, 400, new byte[0]);
					return;
				}
				String v = Integer.parseInt(id) + ":" + ("1".equals(vote) ? "+1" : "-1");
				votes.add(v);
				System.out.println("SheepServer: vote " + v);
				reply(ex, 200, new byte[0]);
			}
		});
		server.createContext("/flock/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File f = new File(SheepServer.this.flock, ex.getRequestURI().getPath().substring("/flock/".length()));
				if (!SHEEP.matcher(f.getName()).matches() || !f.isFile())
					reply(ex, 404, new byte[0]);
				else
					reply(ex, 200, Files.readAllBytes(f.toPath()));
			}
		});
		server.start();
	}

	public String getBase() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The flock's first generation, with one sheep element per file of that generation. */
	private byte[] list() throws IOException {
		String[] names = flock.list();
		Arrays.sort(names);
		StringBuilder xml = new StringBuilder();
		String gen = null;
		for (String name : names) {
			Matcher m = SHEEP.matcher(name);
			if (!m.matches() || (gen != null && !gen.equals(m.group(1))))
				continue;
			gen = m.group(1);
			xml.append(String.format("<sheep id=\"%d\" first=\"%d\" last=\"%d\" url=\"%sflock/%s\" size=\"%d\"/>",
					Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
					getBase(), name, new File(flock, name).length()));
		}
		return ("<?xml version=\"1.0\"?><list gen=\"" + (gen == null ? 0 : Integer.parseInt(gen)) + "\">" + xml + "</list>").getBytes("UTF-8");
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(data);
		gz.close();
		return bos.toByteArray();
	}

	private static String param(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return pair.substring(name.length() + 1);
		return null;
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		SheepServer s = new SheepServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("SheepServer: serving " + args[0] + " at " + s.getBase());
	}
}
