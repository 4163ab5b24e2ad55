/*
 * Starts each kind of Log4j2Server on a free loopback port and logs to it through a separate
 * LoggerContext that has a Socket appender with the matching layout. The server replays the events
 * into this JVM's context, where a capture appender on the remote logger puts them into a queue.
 * Each round checks level, logger name and message for a multi-line message and one longer than
 * the read buffer, and then checks that stopping ends the server thread. One more test feeds the
 * custom parser an event text with a property left out.
 */
package daltetec.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.parser.ParseException;
import org.junit.BeforeClass;
import org.junit.Test;

public class Log4j2ServerTest {
	/**
	 * Shared by all tests; each round takes exactly two events, so a leftover event would shift
	 * the next round's checks.
	 */
	private static final BlockingQueue<LogEvent> received = new LinkedBlockingQueue<>();
	/** Held here, or the selector's weak reference lets the servers get another context. */
	private static LoggerContext local;
	/** Longer than the servers' read buffer. */
	private static final String LONG_MESSAGE = "long " + "x".repeat(3000);

	/** What the servers log under "remote" is kept in received. */
	@BeforeClass
	public static void captureRemoteLoggers() {
		local = LoggerContext.getContext(false);
		AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				// The immutable copy is kept because the event passed in may be reused once append
				// returns.
				received.add(event.toImmutable());
			}
		};
		capture.start();
		// Not additive, so the replayed events go only to the capture appender, at every level.
		LoggerConfig remote = new LoggerConfig("remote", Level.ALL, false);
		remote.addAppender(capture, null, null);
		local.getConfiguration().addLogger("remote", remote);
		// The loggers already made are updated only by this call, which is why it follows
		// addLogger.
		local.updateLoggers();
	}

	/** A client's own log4j2 configuration sends all it logs to the server with the layout given. */
	private static void sendAndReceive(Log4j2Server<?> server, String layout) throws Exception {
		// The server was created on port 0, so the port it actually got is read back here.
		String xml = "<Configuration><Appenders><Socket name='server' host='localhost' port='" + server.getListenPort() + "'>" + layout
				+ "</Socket></Appenders><Loggers><Root level='all'><AppenderRef ref='server'/></Root></Loggers></Configuration>";
		LoggerContext client = new LoggerContext("client");
		client.start(new XmlConfiguration(client, new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(UTF_8)))));
		client.getLogger("remote.a").warn("first line\nsecond line");
		client.getLogger("remote.b").debug(LONG_MESSAGE);
		// The client is stopped before the wait, which closes its socket.
		client.stop();

		// Each poll waits up to 10 seconds; a second poll that returns null fails assertNotNull.
		LogEvent first = received.poll(10, TimeUnit.SECONDS);
		LogEvent second = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(second);
		assertEquals(Level.WARN, first.getLevel());
		assertEquals("remote.a", first.getLoggerName());
		assertEquals("first line\nsecond line", first.getMessage().getFormattedMessage());
		assertEquals(Level.DEBUG, second.getLevel());
		assertEquals("remote.b", second.getLoggerName());
		assertEquals(LONG_MESSAGE, second.getMessage().getFormattedMessage());

		server.stop();
		// Stopping must have ended the server's thread by the time stop returns.
		assertFalse(server.serverThread.isAlive());
	}

	@Test
	public void customServerLogsScanClientLayoutEvents() throws Exception {
		// Port 0 lets the system choose a free port.
		sendAndReceive(Log4j2Server.createCustomSocketServer(0, 5, InetAddress.getLoopbackAddress()), "<ScanClientLayout/>");
	}

	@Test
	public void jsonServerLogsJsonLayoutEvents() throws Exception {
		sendAndReceive(Log4j2Server.createJsonSocketServer(0, 5, InetAddress.getLoopbackAddress()), "<JsonLayout/>");
	}

	@Test
	public void xmlServerLogsXmlLayoutEvents() throws Exception {
		sendAndReceive(Log4j2Server.createXmlSocketServer(0, 5, InetAddress.getLoopbackAddress()), "<XmlLayout/>");
	}

	@Test
	public void customParserRefusesEventWithMissingProperty() {
		// The event carries a property on each line between the start and end markers; because a
		// required one is absent, parseFrom throws ParseException.
		String event = ScanClientLayout.MESSAGE_START + "\ntimeMillis=1\nthreadName=main\nlogLevel=INFO\nloggerName=a\n"
				+ "endOfBatch=false\nloggerFqcn=b\nthreadPriority=5\nmessage=m\n" + ScanClientLayout.MESSAGE_END;
		assertThrows(ParseException.class, () -> ScanClientLayout.createCustomLogEventParser().parseFrom(event));
	}
}
