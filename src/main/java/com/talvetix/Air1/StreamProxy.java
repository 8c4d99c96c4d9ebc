/*
 * Runs a local HTTP proxy for audio streams. init() binds a server socket and records its port,
 * start() runs the accept loop on a new thread, and stop() clears isRunning, interrupts that
 * thread and joins it. Clients are served one at a time: readRequest takes the target URL from the
 * request path and the client's User-Agent. download then fetches that URL with an HttpClient
 * whose response parser also accepts status lines starting with ICY. processRequest writes a
 * rewritten header and copies the body through MetadataInputStream, which strips metadata and
 * reports it to metaListener.
 */
package com.talvetix.Air1;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

public class StreamProxy implements Runnable
{

	static final String HEADER_NAME_USER_AGENT = "User-Agent";
	private static final String LOG_TAG = StreamProxy.class.getName();
	private ServerSocket socket;
	private int port = 0;
	private Thread thread;
	static final String TAG = StreamProxy.class.getName();
	/**
	 * Volatile because stop() writes it on another thread, while both the accept loop and the copy
	 * loop read it.
	 */
	volatile boolean isRunning = true;
	private final Object lock = new Object();
	IMetadataListener metaListener;
	/**
	 * Reset to the fixed prefix for each request; readRequest appends the client's value, and
	 * download sends the result upstream.
	 */
	String userAgent;
	int bytesToMetadata;

	/**
	 * The copy buffer is four times this, 40960 bytes.
	 */
	static final int STREAM_CHUNK_SIZE = 10240;

	/**
	 * Lets the response parser accept status lines such as "ICY 200 OK", which are reported as
	 * protocol version 1.0.
	 */
	class IcyLineParser extends BasicLineParser
	{
		private static final String ICY_PROTOCOL_NAME = "ICY";

		@Override
		public boolean hasProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor)
		{
			boolean superFound = super.hasProtocolVersion(buffer, cursor);
			if (superFound)
				return true;
			// Falls back to looking for ICY: a negative cursor checks the last three characters of
			// the buffer, and a zero cursor first skips leading whitespace.
			int index = cursor.getPos();
			final int protolength = ICY_PROTOCOL_NAME.length();
			
			if (buffer.length() < protolength)
				return false;
			
			if (index < 0)
				index = buffer.length() - protolength; // end of protocol name
			
			else if (index == 0)
				while (index < buffer.length() && HTTP.isWhitespace(buffer.charAt(index)))
					index++;
			
			return index + protolength <= buffer.length() && buffer.substring(index, index + protolength).equals(ICY_PROTOCOL_NAME);
		}
		
		@Override
		public Header parseHeader(CharArrayBuffer buffer) throws ParseException
		{
			return super.parseHeader(buffer);
		}

		@Override
		public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) throws ParseException
		{
			if (buffer == null)
				throw new IllegalArgumentException("Char array buffer may not be null");
			
			if (cursor == null)
				throw new IllegalArgumentException("Parser cursor may not be null");
			
			final int protolength = ICY_PROTOCOL_NAME.length();
			int indexFrom = cursor.getPos();
			int indexTo = cursor.getUpperBound();
			skipWhitespace(buffer, cursor);
			
			int i = cursor.getPos();
			// Needs room for the name plus four more characters; for "ICY 200 OK" with i = 0, 0 +
			// 3 + 4 <= 10 passes.
			if (i + protolength + 4 > indexTo)
				throw new ParseException("Not a valid protocol version: " + buffer.substring(indexFrom, indexTo));
			
			if (!buffer.substring(i, i + protolength).equals(ICY_PROTOCOL_NAME))
				return super.parseProtocolVersion(buffer, cursor);
			
			// Only the three name characters are consumed; parseStatusLine then reads the code and
			// reason after them.
			cursor.updatePos(i + protolength); // "move" pointer
			return createProtocolVersion(1, 0);
		}

		@Override
		public StatusLine parseStatusLine(CharArrayBuffer buffer, ParserCursor cursor) throws ParseException
		{
			return super.parseStatusLine(buffer, cursor);
		}

		@Override
		public RequestLine parseRequestLine(CharArrayBuffer buffer, ParserCursor cursor)
				throws ParseException
		{
			return super.parseRequestLine(buffer, cursor);
		}
	}

	/**
	 * The connection manager creates this operator, the operator creates this connection, and the
	 * connection builds its response parser with IcyLineParser.
	 */
	class MyClientConnection extends DefaultClientConnection
	{
		@Override
		protected HttpMessageParser createResponseParser(SessionInputBuffer buffer, HttpResponseFactory responseFactory, HttpParams params)
		{
			return new DefaultResponseParser(buffer, new IcyLineParser(), responseFactory, params);
		}
	}

	class MyClientConnectionOperator extends DefaultClientConnectionOperator
	{
		public MyClientConnectionOperator(SchemeRegistry sr)
		{
			super(sr);
		}
		
		@Override
		public OperatedClientConnection createConnection()
		{
			return new MyClientConnection();
		}
	}

	class MyClientConnManager extends SingleClientConnManager
	{
		MyClientConnManager(HttpParams params, SchemeRegistry schreg)
		{
			super(params, schreg);
		}

		@Override
		protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr)
		{
			return new MyClientConnectionOperator(sr);
		}
	}

	public StreamProxy(IMetadataListener metaListener)
	{
		this.metaListener = metaListener;
		userAgent = "JacApps -";
	}

	public int getPort()
	{
		return port;
	}

	public void init()
	{
		try
		{
			if (socket != null)
			{
				closeSocket();
			}
			InetAddress byAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
			// With port 0 on the first call the system picks a free port; storing it means a later
			// init binds the same port again.
			socket = new ServerSocket(port, 0, byAddress);
			// accept() gives up after 5 seconds, so the run loop can recheck isRunning.
			socket.setSoTimeout(5000);
			this.port = socket.getLocalPort();
		}
		catch (UnknownHostException e)
		{
			Log.e(LOG_TAG, "Error initializing server", e);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Error initializing server", e);
		}

	}

	private void closeSocket()
	{
		try 
		 {
		   socket.close();
		 }
		 catch (Exception e)
		 {
		  if (e != null)
		    Log.e(TAG, "Socket closing" + e.getMessage());
		  }
		 finally
		 {
		  // Nulled even when close throws, so start() will not launch a thread on it.
		  socket = null;
		 }      
	}

	public void start()
	{
		if (socket != null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop()
	{
		isRunning = false;
		if (thread != null)
		{
			thread.interrupt();
			if (thread != null)
			{
				boolean retry = true;
				// Keeps joining if the calling thread is interrupted, until the proxy thread has
				// ended.
				while (retry)
				{
					try
					{
						thread.join();
						retry = false;
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				thread = null;
				// The server socket is closed only after the proxy thread has ended.
				if (socket != null)
					closeSocket();
			}
		}
	}

	@Override
	public void run()
	{
		while (isRunning)
		{
			Socket client = null;
			try
			{
				Log.d(TAG, "New Socket");
				client = socket.accept();
				if (client == null)
					continue;
				userAgent = "JacApps -";
				HttpRequest request = readRequest(client);
				processRequest(request, client);
			}
			catch (SocketTimeoutException e)
			{
				// Do nothing
			}
			catch (SocketException se)
			{
				Log.e(LOG_TAG, "SocketError connecting to client", se);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error connecting to client", e);
			}
			finally
			{
				// Closes the client on every path, also when no request was read or the upstream
				// fetch failed.
				try
				{
					if (client != null)
						client.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "Error closing client", e);
				}
			}
		}
	}

	private HttpRequest readRequest(Socket client)
	{
		HttpRequest request = null;
		InputStream is;
		String firstLine;
		try
		{
			is = client.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String temp;
			firstLine = reader.readLine();
			// A blank line ends the headers.
			while ((temp = reader.readLine()) != null && temp.length() > 0)
			{
				if (temp.contains(HEADER_NAME_USER_AGENT))
				{
					try
					{
						// Skips the header name plus one character, so "User-Agent: Foo" appends "
						// Foo", leading space included.
						userAgent += temp.substring(temp.indexOf(HEADER_NAME_USER_AGENT) + HEADER_NAME_USER_AGENT.length() + 1, temp.length());
					}
					catch (Exception e)
					{
						if (e != null)
							Log.e(LOG_TAG, "Error parsing User-Agent", e);
					}
					break;
				}
			}
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Error parsing request", e);
			return request;
		}

		if (firstLine == null)
		{
			Log.i(LOG_TAG, "Proxy client closed connection without a request.");
		}
		else
		{
			StringTokenizer st = new StringTokenizer(firstLine);
			String method = st.nextToken();
			String uri = st.nextToken();
			String realUri = uri.substring(1);
			request = new BasicHttpRequest(method, realUri);
		}
		return request;
	}

	private HttpResponse download(HttpRequest mpRequest)
	{
		HttpResponse response = null;
		DefaultHttpClient seed = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();
		// Only the http scheme is registered, with default port 80.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SingleClientConnManager mgr = new MyClientConnManager(seed.getParams(), registry);
		DefaultHttpClient http = new DefaultHttpClient(mgr, seed.getParams());
		HttpGet method = new HttpGet(mpRequest.getRequestLine().getUri());
		// Asks the server to interleave metadata; the server answers with the interval in an
		// icy-metaint header.
		method.addHeader(new BasicHeader("icy-metadata", "1"));
		method.addHeader(new BasicHeader(HEADER_NAME_USER_AGENT, userAgent));
		try
		{
			// Any failure is logged and yields null, and processRequest then returns without
			// writing anything.
			response = http.execute(method);
		}
		catch (ClientProtocolException e)
		{
			Log.e(LOG_TAG, "Error downloading", e);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error downloading", e);
		}

		return response;
	}

	private synchronized void processRequest(HttpRequest request, Socket client) throws Exception
	{
		if (request == null)
			return;
		HttpResponse realResponse = download(request);
		if (realResponse == null)
			return;
		InputStream data = realResponse.getEntity().getContent();

		try
		{
			StringBuilder innerHttpResponse = new StringBuilder();
			String contentType = "audio/mpeg";
			// Stays -1 when the server sends no icy-metaint, which makes MetadataInputStream pass
			// the data through unchanged.
			int metaint = -1;
			
			innerHttpResponse.append(realResponse.getStatusLine().toString() + "\r\n");
			Header[] allHeaders = realResponse.getAllHeaders();
			for (Header h1 : allHeaders)
			{
				if (h1.getName().equals(HTTP.CONTENT_TYPE))
					contentType = h1.getValue();
				else if (h1.getName().equals("icy-metaint"))
					metaint = Integer.parseInt(h1.getValue());
			}
			// Only these three headers go to the client, with Content-Type defaulting to
			// audio/mpeg; icy-metaint is dropped because the metadata is removed from the body.
			innerHttpResponse.append(HTTP.CONTENT_TYPE + ": " + contentType + "\r\n");
			innerHttpResponse.append(HTTP.CONN_DIRECTIVE + ": close" + "\r\n");
			innerHttpResponse.append("Accept-Ranges: bytes" + "\r\n");
			innerHttpResponse.append("\r\n");
			byte[] buffer = innerHttpResponse.toString().getBytes();
			client.getOutputStream().write(buffer, 0, buffer.length);

			InputStream metadataInputStream = new MetadataInputStream(data, metaListener, metaint);
			byte[] buff = new byte[STREAM_CHUNK_SIZE * 4];
			// The copy loop ends at end of stream or on stop(); a failed write ends it through the
			// catch below.
			synchronized (lock)
			{
				while (isRunning)
				{
					int readBytes;
					readBytes = metadataInputStream.read(buff, 0, buff.length);
					if (readBytes == -1)
						break;
					client.getOutputStream().write(buff, 0, readBytes);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown; finally closes the upstream stream and the
			// client, and run() closes the client again.
			if (e != null)
				Log.e(LOG_TAG, "Error" + e.getMessage());
		}
		finally
		{
			if (data != null)
				data.close();
			client.close();
			Log.i(LOG_TAG, "RequestDone");
		}
	}
}
