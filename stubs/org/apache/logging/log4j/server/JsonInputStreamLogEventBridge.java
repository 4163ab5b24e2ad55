/*
 * Stand-in for log4j-server, which no package registry serves: only what daltetec.util.Log4j2Server
 * needs, written for this project.
 */
package org.apache.logging.log4j.server;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.core.parser.JsonLogEventParser;

/**
 * Events written by log4j2's JsonLayout: each is a JSON object, found by matching its braces
 * outside of strings.
 */
public class JsonInputStreamLogEventBridge extends InputStreamLogEventBridge {
	public JsonInputStreamLogEventBridge() {
		super(new JsonLogEventParser(), 1024, StandardCharsets.UTF_8, "}");
	}

	@Override
	protected int[] getEventIndices(String text, int beginIndex) {
		int start = text.indexOf('{', beginIndex);
		if (start < 0)
			return new int[] { -1, -1 };
		int depth = 0;
		boolean inString = false;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (inString) {
				if (c == '\\')
					i++;
				else if (c == '"')
					inString = false;
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return new int[] { start, i };
			}
		}
		return new int[] { start, -1 };
	}
}
