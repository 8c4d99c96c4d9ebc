/*
 * Tests the pieces the stream rests on, each without Main. MetadataInputStream is fed byte arrays
 * built by bytes() and must drop metadata blocks and report titles to recorder. IcyLineParser is
 * checked on status lines, StreamProxy over real local sockets, MediaService's title handling
 * through a listener, and XMLMetaHandler on the server's now-playing file.
 */
package com.talvetix.Air1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** The rules the live stream rests on: metadata blocks, ICY status lines, title clean-up. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {

	final List<String> titles = new ArrayList<String>();
	/**
	 * Records each title in order; the map is ignored.
	 */
	final IMetadataListener recorder = (title, map) -> titles.add(title);

	/**
	 * An Integer becomes one byte and a String its UTF-8 bytes, so length bytes and text can be
	 * mixed.
	 */
	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof Integer)
				out.write((Integer) p);
			else
				out.writeBytes(((String) p).getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	@Test
	public void metadataBlocksAreTakenOutOfTheAudio() throws IOException {
		// a full 16-byte block, an empty one, then one padded with zeros to 32 bytes
		byte[] stream = bytes("abcd", 1, "StreamTitle='X';", "efgh", 0, "ijkl", 2, "StreamTitle='Long title';",
				0, 0, 0, 0, 0, 0, 0, "mn");
		// With metaint 4, every 4 audio bytes are followed by a length byte counting 16-byte
		// units: 1 gives the 16 bytes "StreamTitle='X';", 0 gives no block, and 2 gives 32 bytes,
		// the 25-byte title plus 7 zeros.
		MetadataInputStream in = new MetadataInputStream(new ByteArrayInputStream(stream), recorder, 4);
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		byte[] buf = new byte[100];
		int n;
		while ((n = in.read(buf)) != -1)
			audio.write(buf, 0, n);
		assertEquals("abcdefghijklmn", audio.toString(StandardCharsets.UTF_8));
		// The empty block reports no title.
		assertEquals(List.of("X", "Long title"), titles);

		// byte by byte the same
		in = new MetadataInputStream(new ByteArrayInputStream(stream), recorder, 4);
		StringBuilder single = new StringBuilder();
		int b;
		while ((b = in.read()) != -1)
			single.append((char) b);
		assertEquals("abcdefghijklmn", single.toString());
	}

	@Test
	public void withoutMetaintBytesPassThroughAndUntaggedBlockFails() throws IOException {
		byte[] stream = bytes("ab", 1, "StreamTitle='X';");
		// With metaint -1 no blocks are looked for, so every byte passes, the length byte and tag
		// included.
		MetadataInputStream plain = new MetadataInputStream(new ByteArrayInputStream(stream), recorder, -1);
		assertEquals(stream.length, plain.read(new byte[100]));
		assertTrue(titles.isEmpty());

		// With metaint 2, the 16-byte block after "ab" has no StreamTitle, so the second read must
		// throw an IOException.
		MetadataInputStream untagged = new MetadataInputStream(new ByteArrayInputStream(bytes("ab", 1, "no tags in here!", "cd")), recorder, 2);
		untagged.read(new byte[2]);
		try {
			untagged.read(new byte[2]);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void icyStatusLineParsesAsHttp10AndHttpStillDoes() {
		// IcyLineParser is an inner class and needs a StreamProxy; a null listener is enough for
		// parsing.
		BasicLineParser parser = new StreamProxy(null).new IcyLineParser();
		StatusLine icy = BasicLineParser.parseStatusLine("ICY 200 OK", parser);
		assertEquals(200, icy.getStatusCode());
		// An ICY status line is reported as HTTP/1.0.
		assertEquals("HTTP/1.0", icy.getProtocolVersion().toString());
		assertEquals(404, BasicLineParser.parseStatusLine("HTTP/1.1 404 Not Found", parser).getStatusCode());

		CharArrayBuffer line = new CharArrayBuffer(16);
		line.append("  ICY 200 OK");
		// Leading spaces are skipped before ICY is recognised; FOO is not a protocol.
		assertTrue(parser.hasProtocolVersion(line, new ParserCursor(0, line.length())));
		line.clear();
		line.append("FOO 200");
		assertFalse(parser.hasProtocolVersion(line, new ParserCursor(0, line.length())));
		try {
			// "ICY 2" lacks a full status code and must fail to parse.
			BasicLineParser.parseStatusLine("ICY 2", parser);
			fail();
		} catch (ParseException expected) {
		}
	}

	static Socket request(StreamProxy proxy, String request) throws IOException {
		// The 5 s read timeout makes a hung proxy fail the test instead of blocking it.
		Socket client = new Socket("127.0.0.1", proxy.getPort());
		client.setSoTimeout(5000);
		client.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
		return client;
	}

	@Test
	public void proxyEndsHeadersAtTheBlankLineClosesFailedRequestsAndKeepsOneLoop() throws Exception {
		// reset makes sure the station server is running for the proxied request.
		AppHost.reset();
		StreamProxy proxy = new StreamProxy(recorder);
		proxy.init();
		proxy.start();
		// no User-Agent, connection kept open: the blank line ends the request
		try (Socket client = request(proxy, "GET /http://localhost:8934/stream HTTP/1.0\r\nHost: x\r\n\r\n")) {
			// There is no User-Agent and the socket stays open, so only the blank line can end the
			// request.
			assertEquals("HTTP/1.0 200 OK", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
		}
		// no request at all, and an upstream that refuses: the proxy closes the client
		ServerSocket refusing = new ServerSocket(0);
		refusing.close();
		for (String request : new String[] {"", "GET /http://127.0.0.1:" + refusing.getLocalPort() + "/ HTTP/1.0\r\n\r\n"}) {
			try (Socket client = request(proxy, request)) {
				// Output is half-closed; reading -1 shows the proxy closed its side.
				client.shutdownOutput();
				assertEquals(-1, client.getInputStream().read());
			}
		}
		// back in accept, the proxy thread runs one loop, not one call a client
		Thread thread = ReflectionHelpers.getField(proxy, "thread");
		AppHost.waitFor(() -> Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getMethodName().equals("accept")));
		// Exactly one StreamProxy.run frame is allowed: handling each client by calling run again
		// would stack more.
		assertEquals(1, Arrays.stream(thread.getStackTrace()).filter(f -> f.getMethodName().equals("run")
				&& f.getClassName().equals(StreamProxy.class.getName())).count());
		proxy.stop();
	}

	@Test
	public void titleWithoutSeparatorShowsWholeAndBadEncodingClearsIt() {
		// The service is built alone, with no Main.
		MediaService service = Robolectric.buildService(MediaService.class).create().get();
		List<String> shown = new ArrayList<String>();
		service.setMediaServiceListener(new WeakReference<MediaServiceListener>(new MediaServiceListener() {
			public void showBuffering() {}
			public void showPlaying() {}
			public void showError() {}
			public void showNoConnection() {}
			public void showStopped() {}
			public void metadataReceived(String str) {
				shown.add(str);
			}
		}));
		// A title without "~" is shown whole and kept as lastMetaData; the listener is called on
		// the main looper, hence idle.
		service.metadataReceived("Just a title", null);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Just a title"), shown);
		assertEquals("Just a title", service.lastMetaData);

		// "%~o" is not a valid escape, so decoding fails: lastMetaData is cleared and the listener
		// is not called again.
		service.metadataReceived("100%~off", null);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", service.lastMetaData);
		assertEquals(1, shown.size());
	}

	@Test
	public void nowPlayingXmlGivesTheFirstTitleAndArtist() throws Exception {
		AppHost.reset();
		// Parses the server's nowplaying.xml; the static TITLE and ARTIST must hold the first
		// entry's values.
		javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse("http://localhost:8934/nowplaying.xml", new XMLMetaHandler());
		assertEquals("Current Song", XMLMetaHandler.TITLE.toString());
		assertEquals("Current Artist", XMLMetaHandler.ARTIST.toString());
	}
}
