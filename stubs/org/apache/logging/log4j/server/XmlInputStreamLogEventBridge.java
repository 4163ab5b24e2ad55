/*
 * Stand-in for log4j-server, which no package registry serves: only what daltetec.util.Log4j2Server
 * needs, written for this project.
 */
package org.apache.logging.log4j.server;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.core.parser.XmlLogEventParser;

/**
 * Events written by log4j2's XmlLayout: each runs from "<Event " through "</Event>".
 */
public class XmlInputStreamLogEventBridge extends InputStreamLogEventBridge {
	private static final String EVENT_START = "<Event ";
	private static final String EVENT_END = "</Event>";

	public XmlInputStreamLogEventBridge() {
		super(new XmlLogEventParser(), 1024, StandardCharsets.UTF_8, EVENT_END);
	}

	@Override
	protected int[] getEventIndices(String text, int beginIndex) {
		int start = text.indexOf(EVENT_START, beginIndex);
		return new int[] { start, start < 0 ? -1 : text.indexOf(EVENT_END, start) };
	}
}
