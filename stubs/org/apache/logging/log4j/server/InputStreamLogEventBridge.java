/*
 * Stand-in for log4j-server, which no package registry serves: only what daltetec.util.Log4j2Server
 * needs, written for this project.
 */
package org.apache.logging.log4j.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.logging.log4j.core.LogEventListener;
import org.apache.logging.log4j.core.parser.ParseException;
import org.apache.logging.log4j.core.parser.TextLogEventParser;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Reads text in chunks of bufferSize and keeps what is not yet a whole event. getEventIndices
 * gives where an event starts and where its end marker starts; the event is parsed from its start
 * through the end marker.
 */
public abstract class InputStreamLogEventBridge implements LogEventBridge<InputStream> {
	private final TextLogEventParser parser;
	private final int bufferSize;
	private final Charset charset;
	private final String eventEndMarker;

	public InputStreamLogEventBridge(TextLogEventParser parser, int bufferSize, Charset charset, String eventEndMarker) {
		this.parser = parser;
		this.bufferSize = bufferSize;
		this.charset = charset;
		this.eventEndMarker = eventEndMarker;
	}

	protected abstract int[] getEventIndices(String text, int beginIndex);

	@Override
	public void logEvents(InputStream inputStream, LogEventListener listener) throws IOException {
		Reader reader = new InputStreamReader(inputStream, charset);
		char[] buffer = new char[bufferSize];
		StringBuilder pending = new StringBuilder();
		int count;
		while ((count = reader.read(buffer)) != -1) {
			pending.append(buffer, 0, count);
			String text = pending.toString();
			int begin = 0;
			int[] indices;
			while ((indices = getEventIndices(text, begin))[0] >= 0 && indices[1] >= 0) {
				begin = indices[1] + eventEndMarker.length();
				try {
					listener.log(parser.parseFrom(text.substring(indices[0], begin)));
				} catch (ParseException ex) {
					StatusLogger.getLogger().warn("Dropping a log event that could not be parsed", ex);
				}
			}
			pending.delete(0, begin);
		}
	}
}
