/*
 * Stand-in for log4j-server, which no package registry serves: only what daltetec.util.Log4j2Server
 * needs, written for this project.
 */
package org.apache.logging.log4j.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.core.LogEventListener;

/**
 * Accepts connections on the given socket; the events read from each one are logged through the
 * local log4j2 configuration.
 */
public class TcpSocketServer<T extends InputStream> extends LogEventListener implements Runnable {
	private final LogEventBridge<T> logEventInput;
	private final ServerSocket serverSocket;
	private volatile boolean active = true;

	public TcpSocketServer(int port, LogEventBridge<T> logEventInput, ServerSocket serverSocket) {
		this.logEventInput = logEventInput;
		this.serverSocket = serverSocket;
	}

	@Override
	public void run() {
		while (active) {
			try {
				Socket socket = serverSocket.accept();
				Thread handler = new Thread(() -> handle(socket), "LogServerConnection-" + socket.getRemoteSocketAddress());
				handler.setDaemon(true);
				handler.start();
			} catch (IOException ex) {
				if (active)
					LOGGER.error("Error while accepting a log connection", ex);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void handle(Socket socket) {
		try (Socket s = socket) {
			logEventInput.logEvents((T) s.getInputStream(), this);
		} catch (IOException ex) {
			LOGGER.warn("Error while reading log events from {}", socket.getRemoteSocketAddress(), ex);
		}
	}

	public void shutdown() throws IOException {
		active = false;
		serverSocket.close();
	}
}
