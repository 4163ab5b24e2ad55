/*
 * Runs a Log4j2 TCP log server that receives events from remote clients on a background daemon
 * thread. The static factories choose the wire format: Log4j's XML or JSON forms, or the framed
 * text written by ScanClientLayout. The constructor binds the socket, hands it to a
 * TcpSocketServer together with the chosen bridge, and starts the listener thread before
 * returning. stop() shuts the server down first and only then joins the thread. getListenPort
 * reports the port actually bound, which matters when port 0 asks the OS for a free one.
 */
package daltetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.server.InputStreamLogEventBridge;
import org.apache.logging.log4j.server.JsonInputStreamLogEventBridge;
import org.apache.logging.log4j.server.LogEventBridge;
import org.apache.logging.log4j.server.TcpSocketServer;
import org.apache.logging.log4j.server.XmlInputStreamLogEventBridge;

public class Log4j2Server<T extends InputStream> {
	private static Logger logger = null;
	/**
	 * Created on first use and cached in the static field, so every instance shares one logger.
	 */
	private static Logger logger() {
		if (logger == null) {
			logger = LogManager.getLogger(Log4j2Server.class);
		}
		return logger;
	}

	protected ServerSocket listenSocket = null;
	protected TcpSocketServer<T> server = null;
	protected Thread serverThread = null;

	/**
	 * Binding happens here, so a port already in use surfaces as an IOException to the caller.
	 * Because the socket is bound before the thread starts, clients that connect early are queued
	 * up to backlog.
	 */
	protected Log4j2Server(int port, int backlog, InetAddress localBindAddress, LogEventBridge<InputStream> logEventInput) throws IOException {
		listenSocket = new ServerSocket(port, backlog, localBindAddress);
		// Both values are logged because they differ when port is 0 and the OS picks the port.
		logger().debug("port={} listenPort={}", port, listenSocket.getLocalPort());

		// The server accepts connections on listenSocket and passes each connection's stream
		// through logEventInput to rebuild events.
		server = new TcpSocketServer(port, logEventInput, listenSocket);
		serverThread = new Thread(server, "LogServerListenner");
		// A daemon thread does not keep the JVM alive if stop() is never called.
		serverThread.setDaemon(true);
		serverThread.start();
	}

	/**
	 * Shutdown must come before join, because the listener loop keeps running until the server is
	 * shut down, so joining first would block. A failure in either step is logged and does not
	 * skip the other step. The join has no timeout.
	 */
	public void stop() {
		try {
			logger().debug("Closing log server socket...");
			server.shutdown();
			logger().debug("Closed log server socket");
		} catch (Exception ex) {
			logger().warn("Error while closing log server socket", ex);
		}
		try {
			logger().debug("Waiting for log server listener thread to die...");
			serverThread.join();
			logger().debug("Log server listener thread died");
		} catch (Exception ex) {
			logger().warn("Error while waiting fot log server listener thread to die", ex);
		}
	}

	/**
	 * With port 0 this returns the OS-chosen port, not 0.
	 */
	public int getListenPort() {
		return listenSocket.getLocalPort();
	}

	public static Log4j2Server<InputStream> createXmlSocketServer(int port, int backlog, InetAddress localBindAddress) throws IOException {
		return new Log4j2Server<>(port, backlog, localBindAddress, new XmlInputStreamLogEventBridge());
	}

	public static Log4j2Server<InputStream> createJsonSocketServer(int port, int backlog, InetAddress localBindAddress) throws IOException {
		return new Log4j2Server<>(port, backlog, localBindAddress, new JsonInputStreamLogEventBridge());
	}

	/**
	 * Uses UTF-8 as the default charset.
	 */
	public static Log4j2Server<InputStream> createCustomSocketServer(int port, int backlog, InetAddress localBindAddress) throws IOException {
		return createCustomSocketServer(port, backlog, localBindAddress, "UTF-8");
	}

	/**
	 * Charset.forName throws a runtime exception for an unknown name before anything is bound. The
	 * 1024 is the bridge's read buffer size. MESSAGE_END is passed as the end marker that the
	 * bridge uses to cut an event out of the stream.
	 */
	public static Log4j2Server<InputStream> createCustomSocketServer(int port, int backlog, InetAddress localBindAddress, String charset) throws IOException {
		return new Log4j2Server<>(port, backlog, localBindAddress, new InputStreamLogEventBridge(ScanClientLayout.createCustomLogEventParser(), 1024, Charset.forName(charset), ScanClientLayout.MESSAGE_END) {
			// an event spans from its start marker to the next end marker
			protected int[] getEventIndices(String stringEvent, int beginIndex) {
				// Returns -1 when the text read so far holds no start marker.
				int startIndex = stringEvent.indexOf(ScanClientLayout.MESSAGE_START, beginIndex);
				// The search begins after the start marker, so the start marker itself is never
				// matched. The returned end is where MESSAGE_END begins. The bridge extends the
				// cut past that marker, so the parser still sees the "\n" + MESSAGE_END that ends
				// the message.
				return new int[] { startIndex, stringEvent.indexOf(ScanClientLayout.MESSAGE_END, startIndex + ScanClientLayout.MESSAGE_START.length()) };
			}
		});
	}
}
