/*
 * A Log4j2 layout plugin that writes each event as name=value lines framed by MESSAGE_START and
 * MESSAGE_END, together with the parser that reads that text back for Log4j2Server's custom socket
 * server. The parser finds each field by searching for its "name=" prefix, so the other fields may
 * appear in any order. The message must stay last, because its value runs up to "\n" + MESSAGE_END
 * and may itself contain newlines. Both ends must agree on the two marker strings.
 */
package daltetec.util;

import java.nio.charset.Charset;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.parser.ParseException;
import org.apache.logging.log4j.core.parser.TextLogEventParser;
import org.apache.logging.log4j.message.SimpleMessage;

@Plugin(name = "ScanClientLayout", category = "Core", elementType = "layout", printObject = true)
public class ScanClientLayout extends AbstractStringLayout {
	/**
	 * Framing markers that the server bridge and the parser search for.
	 */
	public static final String MESSAGE_START = "63053f50-6018-11e8-b51c-1c3e84661313";
	public static final String MESSAGE_END = "664b1b80-6018-11e8-b51c-1c3e84661313";

	protected ScanClientLayout(Charset charset) {
		super(charset);
	}

	/**
	 * Example output: MESSAGE_START, timeMillis=1700, threadName=main, and so on through
	 * message=hello, then MESSAGE_END, with no newline after the end marker. The message is
	 * written unescaped, so multi-line messages are kept intact.
	 */
	@Override
	public String toSerializable(LogEvent logEvent) {
		// basic property list
		return new StringBuilder(512)
				.append(MESSAGE_START).append("\n")
				.append("timeMillis=").append(logEvent.getTimeMillis()).append("\n")
				.append("threadName=").append(logEvent.getThreadName()).append("\n")
				.append("logLevel=").append(logEvent.getLevel().name()).append("\n")
				.append("loggerName=").append(logEvent.getLoggerName()).append("\n")
				.append("endOfBatch=").append(logEvent.isEndOfBatch()).append("\n")
				.append("loggerFqcn=").append(logEvent.getLoggerFqcn()).append("\n")
				.append("threadId=").append(logEvent.getThreadId()).append("\n")
				.append("threadPriority=").append(logEvent.getThreadPriority()).append("\n")
				.append("message=").append(logEvent.getMessage().getFormattedMessage()).append("\n")
				.append(MESSAGE_END).toString();	
				
	}

	/**
	 * Log4j calls this when a configuration names the layout ScanClientLayout. A missing charset
	 * attribute becomes UTF-8.
	 */
	@PluginFactory
	public static ScanClientLayout createLayout(@PluginAttribute(value = "charset", defaultString = "UTF-8") final Charset charset) {
		return new ScanClientLayout(charset);
	}

	/**
	 * Returns the text between the first occurrence of name and the next terminator after it. For
	 * example, with "threadId=9\n" in the event, name "threadId=" and terminator "\n" give "9".
	 */
	private static String field(String event, String name, String terminator) throws ParseException {
		int start = event.indexOf(name);
		if (start < 0) {
			throw new ParseException("Missing property " + name);
		}
		// Moves past the name, so the value starts right after the "=".
		start += name.length();
		// The terminator is searched only from the value's start, so an earlier newline cannot end
		// this value.
		int end = event.indexOf(terminator, start);
		if (end < 0) {
			throw new ParseException("Unterminated property " + name);
		}
		return event.substring(start, end);
	}

	/**
	 * Wraps NumberFormatException so that callers handle only ParseException. For example,
	 * "timeMillis=abc" gives "Invalid property timeMillis=".
	 */
	private static long longField(String event, String name) throws ParseException {
		try {
			return Long.parseLong(field(event, name, "\n"));
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid property " + name, e);
		}
	}

	/**
	 * Same as longField, but the value must fit in an int.
	 */
	private static int intField(String event, String name) throws ParseException {
		try {
			return Integer.parseInt(field(event, name, "\n"));
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid property " + name, e);
		}
	}

	/**
	 * Parses events written by {@link #toSerializable(LogEvent)}.
	 */
	public static TextLogEventParser createCustomLogEventParser() {
		// Each field is required; the first missing or malformed one aborts parsing with a
		// ParseException.
		return new TextLogEventParser() {
			@Override
			public LogEvent parseFrom(String stringEvent) throws ParseException {
				Log4jLogEvent.Builder builder = new Log4jLogEvent.Builder();
				
				// long timeMillis
				long eventTimeInMillis = longField(stringEvent, "timeMillis=");
				
				// String threadName
				String threadName = field(stringEvent, "threadName=", "\n");
				
				// String logLevel = "INFO"
				String eventLogLevel = field(stringEvent, "logLevel=", "\n");
				
				// String loggerName
				String loggerName = field(stringEvent, "loggerName=", "\n");

				// boolean endOfBatch = true
				boolean endOfBatch = Boolean.parseBoolean(field(stringEvent, "endOfBatch=", "\n"));
				
				// String loggerFqcn
				String loggerFqcn = field(stringEvent, "loggerFqcn=", "\n");
				
				// long threadId = 9
				long threadId = longField(stringEvent, "threadId=");

				// int threadPriority = 10
				int threadPriority = intField(stringEvent, "threadPriority=");

				// String message, runs up to the end marker
				String logMessage = field(stringEvent, "message=", "\n" + MESSAGE_END);
				
				// Reached only when all nine fields were found. endOfBatch is true only for "true"
				// in any letter case, and the message becomes a SimpleMessage holding just the
				// formatted text.
				builder
					.setTimeMillis(eventTimeInMillis)
					.setThreadName(threadName)
					.setLevel(Level.getLevel(eventLogLevel))
					.setLoggerName(loggerName)
					.setEndOfBatch(endOfBatch)
					.setLoggerFqcn(loggerFqcn)
					.setThreadId(threadId)
					.setThreadPriority(threadPriority)
					.setMessage(new SimpleMessage(logMessage));
				
				return builder.build();
			}

			@Override
			public LogEvent parseFrom(byte[] input) throws ParseException {
				// Decodes with the JVM default charset, not with the charset given to the layout
				// or the server bridge.
				return parseFrom(new String(input, Charset.defaultCharset()));
			}

			@Override
			public LogEvent parseFrom(byte[] input, int offset, int length) throws ParseException {
				// Decodes only input[offset, offset + length), again with the JVM default charset.
				return parseFrom(new String(input, offset, length, Charset.defaultCharset()));
			}
		};
	}
}
