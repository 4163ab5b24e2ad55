/*
 * Stand-in for log4j-server, which no package registry serves: only what daltetec.util.Log4j2Server
 * needs, written for this project.
 */
package org.apache.logging.log4j.server;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.core.LogEventListener;

/**
 * Turns a connection's input stream into log events, handing each one to the listener until the
 * stream ends.
 */
public interface LogEventBridge<T extends InputStream> {
	void logEvents(T inputStream, LogEventListener listener) throws IOException;
}
