package com.talvetix.station;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the radio station's servers, which can't be had here; not part of the app. It
 * serves the files of a folder (playlists, panel list and images, podcast feed) and, on any path
 * that starts with /stream, answers as a Shoutcast-style server: status line "ICY 200 OK", then
 * the bytes of an audio file in a loop. A client that asks for "icy-metadata: 1" gets an
 * icy-metaint header and, after every metaint audio bytes, a metadata block StreamTitle='...';
 * whose titles are taken in turn from a list.
 *
 * Run on its own: java com.talvetix.station.StationServer FOLDER PORT [AUDIO [TITLES]], where
 * AUDIO defaults to FOLDER/stream.wav and TITLES, one title a line, to FOLDER/titles.txt.
 */
public class StationServer implements Runnable {

	public static final int METAINT = 1024;

	final File folder;
	final byte[] audio;
	final List<String> titles;
	final ServerSocket socket;
	int nextTitle;
	/** The headers of every request, in order, each as lower-case name to value. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public StationServer(File folder, int port, File audio, List<String> titles) throws IOException {
		this.folder = folder;
		this.audio = Files.readAllBytes(audio.toPath());
		this.titles = titles;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public StationServer start() {
		Thread t = new Thread(this, "station");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		socket.close();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}, "station-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			Map<String, String> headers = new LinkedHashMap<String, String>();
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			if (requestLine == null)
				return;
			String path = requestLine.split(" ")[1];
			headers.put("path", path);
			requests.add(headers);
			OutputStream out = client.getOutputStream();
			if (path.startsWith("/stream"))
				stream(out, "1".equals(headers.get("icy-metadata")));
			else
				file(out, path);
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// nothing
			}
		}
	}

	void file(OutputStream out, String path) throws IOException {
		int query = path.indexOf('?');
		File f = new File(folder, query < 0 ? path : path.substring(0, query));
		if (path.contains("..") || !f.isFile()) {
			out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		byte[] body = Files.readAllBytes(f.toPath());
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(f.getName()) + "\r\nContent-Length: " + body.length
				+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	static String contentType(String name) {
		if (name.endsWith(".xml"))
			return "text/xml";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".pls"))
			return "audio/x-scpls";
		if (name.endsWith(".m3u"))
			return "audio/x-mpegurl";
		if (name.endsWith(".wav"))
			return "audio/x-wav";
		return "text/plain";
	}

	void stream(OutputStream out, boolean withMetadata) throws IOException {
		// The Content-Type is always audio/mpeg, whatever format the looped file has (stream.wav
		// by default). A Shoutcast server names the type of the stream it relays.
		StringBuilder head = new StringBuilder("ICY 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Station stand-in\r\n");
		if (withMetadata)
			head.append("icy-metaint: " + METAINT + "\r\n");
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		int pos = 0;
		while (true) {
			for (int i = 0; i < METAINT; i++) {
				out.write(audio[pos]);
				pos = (pos + 1) % audio.length;
			}
			// Every block here carries a title and advances one counter shared by all clients. A
			// Shoutcast server sends a single zero length byte while the title is unchanged.
			if (withMetadata)
				out.write(metadataBlock(nextTitle()));
			out.flush();
		}
	}

	synchronized String nextTitle() {
		if (titles.isEmpty())
			return "";
		return titles.get(nextTitle++ % titles.size());
	}

	/** One length byte counting 16-byte units, then StreamTitle='...'; padded with zeros. */
	static byte[] metadataBlock(String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int units = (text.length + 15) / 16;
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		block.write(units);
		block.write(text, 0, text.length);
		for (int i = text.length; i < units * 16; i++)
			block.write(0);
		return block.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		int port = Integer.parseInt(args[1]);
		File audio = args.length > 2 ? new File(args[2]) : new File(folder, "stream.wav");
		File titles = args.length > 3 ? new File(args[3]) : new File(folder, "titles.txt");
		new StationServer(folder, port, audio, Files.readAllLines(titles.toPath(), StandardCharsets.UTF_8)).run();
	}

}
