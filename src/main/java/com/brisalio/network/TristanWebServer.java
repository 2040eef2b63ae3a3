/*
 * Accepts connections on a loopback socket and serves each on its own thread: serve parses the
 * request line, headers and body, delegateFor picks a delegate, and write sends the answer, after
 * which the socket is closed. start binds the socket and starts the accept thread; stop closes the
 * socket, which ends that loop. The delegate maps are shared between the registering methods and
 * the connection threads and are only touched under the server's lock. A delegate that throws gets
 * a 500 reply; a request that cannot be parsed is closed without one.
 */
package com.brisalio.network;

import com.brisalio.util.TristanLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A small HTTP/1.1 server on 127.0.0.1 that hands each request to a delegate: first one registered
 * for the first segment of the path ("/static/..." for "static"), then one whose regular
 * expression is found in the request uri. A request no delegate takes is answered 404. One request
 * per connection.
 */
public class TristanWebServer {

	public interface Delegate {
		/**
		 * Called on the connection's thread. Null answers 404.
		 */
		@Nullable
		Response handle(Request request);
	}

	public static class Request {
		public final String method;
		/** Decoded, without the query. */
		public final String path;
		@Nullable
		public final String query;
		/** Header names in lower case. */
		public final Map<String, String> headers;
		public final byte[] body;

		Request(String method, String path, @Nullable String query, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}
	}

	public static class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final int port;
	private final Map<String, Delegate> pathDelegates = new LinkedHashMap<>();
	/**
	 * Tried in insertion order, and the first pattern found in the uri wins. Patterns compare by
	 * identity, so adding the same regex twice adds a second entry.
	 */
	private final Map<Pattern, Delegate> uriDelegates = new LinkedHashMap<>();
	/**
	 * Volatile because isRunning reads it without the lock.
	 */
	private volatile ServerSocket serverSocket;

	public TristanWebServer(int port) {
		this.port = port;
	}

	/**
	 * Registering a segment again replaces its delegate and keeps its place in the order.
	 */
	public synchronized void addDelegateWithPathPattern(String firstPathSegment, Delegate delegate) {
		pathDelegates.put(firstPathSegment, delegate);
	}

	/**
	 * A bad regex throws here; patterns match anywhere in the uri, query included, unless
	 * anchored.
	 */
	public synchronized void addDelegateWithURIPattern(String regex, Delegate delegate) {
		uriDelegates.put(Pattern.compile(regex), delegate);
	}

	/**
	 * The server keeps running; every request then gets 404.
	 */
	public synchronized void clearDelegatesFromHandler() {
		pathDelegates.clear();
		uriDelegates.clear();
	}

	public boolean isRunning() {
		ServerSocket socket = serverSocket;
		return socket != null && !socket.isClosed();
	}

	/**
	 * Does nothing when the server already runs.
	 */
	public synchronized void start() {
		if (isRunning()) {
			return;
		}
		try {
			// Reuse is set before binding, when it takes effect, so a restart can bind the port
			// again while old connections linger.
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			// Bound to loopback only, so only clients on the device can connect.
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
			serverSocket = socket;
		} catch (IOException e) {
			TristanLogger.error(e, "TristanWebServer - could not listen on port " + port);
			// serverSocket is left as it was, and no accept thread starts.
			return;
		}
		// The thread keeps its own reference, so it stops on this socket's close even though stop
		// sets the field to null.
		final ServerSocket socket = serverSocket;
		new Thread(() -> accept(socket), "TristanWebServer-" + port).start();
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				// Closing makes the blocking accept throw, and the loop then sees the socket
				// closed and ends; connections already accepted run on.
				serverSocket.close();
			} catch (IOException ignore) {}
			serverSocket = null;
		}
	}

	private void accept(ServerSocket socket) {
		while (!socket.isClosed()) {
			try {
				final Socket connection = socket.accept();
				new Thread(() -> serve(connection)).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket connection) {
		// Closing the socket after one response matches the Connection: close header that write
		// sends.
		try (Socket c = connection) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			// E.g. "GET /a?b=1 HTTP/1.1" splits into method, uri and version; a line with fewer
			// than two parts is closed without reply.
			String[] requestLine = readLine(in).split(" ");
			if (requestLine.length < 2) {
				return;
			}
			Map<String, String> headers = new HashMap<>();
			// readLine returns what it has at end of stream, so a connection that ends mid-headers
			// also ends this loop.
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					// A repeated header keeps its last value; lines with no name before the colon
					// are skipped.
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
			}
			String length = headers.get("content-length");
			// A non-numeric length throws NumberFormatException and a short body EOFException;
			// both are caught below and end the connection without reply.
			byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
			in.readFully(body);

			String uri = requestLine[1];
			int q = uri.indexOf('?');
			// Only the path is decoded, and URLDecoder also turns '+' into a space:
			// "/static/a%20b.html?x=1" gives path "/static/a b.html" and query "x=1" as sent.
			String path = URLDecoder.decode(q < 0 ? uri : uri.substring(0, q), "UTF-8");
			Request request = new Request(requestLine[0], path, q < 0 ? null : uri.substring(q + 1), headers, body);

			Response response;
			// Decoded path for the segment lookup, raw uri for the patterns.
			Delegate delegate = delegateFor(path, uri);
			try {
				response = delegate == null ? null : delegate.handle(request);
			} catch (RuntimeException e) {
				TristanLogger.error(e, "TristanWebServer - " + uri);
				response = new Response(500, "text/plain", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
			}
			// Covers both no delegate and a delegate that returned null.
			if (response == null) {
				response = new Response(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			}
			write(c.getOutputStream(), response);
		} catch (IOException | RuntimeException e) {
			TristanLogger.warn(e, "TristanWebServer - bad request");
		}
	}

	@Nullable
	private synchronized Delegate delegateFor(String path, String uri) {
		// "/static/x" splits into "", "static", "x", so index 1 is the first segment; "/" splits
		// into nothing, and only the patterns are tried.
		String[] segments = path.split("/");
		if (segments.length > 1 && pathDelegates.containsKey(segments[1])) {
			return pathDelegates.get(segments[1]);
		}
		for (Map.Entry<Pattern, Delegate> entry : uriDelegates.entrySet()) {
			if (entry.getKey().matcher(uri).find()) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads byte by byte up to a line feed, dropping carriage returns, and stops at end of
		// stream.
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				break;
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		// ISO-8859-1 maps each byte to one character, so no byte sequence can fail to decode.
		return line.toString("ISO-8859-1");
	}

	private static void write(OutputStream out, Response response) throws IOException {
		// Content-Length is the body's byte count, so the client knows where the body ends.
		String head = "HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n"
				+ "Content-Type: " + response.contentType + "\r\n"
				+ "Content-Length: " + response.body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 400: return "Bad Request";
			case 404: return "Not Found";
			// Covers 500 and any other status a delegate returns.
			default: return "Internal Server Error";
		}
	}
}
