/*
 * Starts Jetty on a free port with two servlets on one API, tapi: the plain RestServlet under
 * /rest and CustomServlet under /custom. Its single resource, Res, covers routing by method and
 * path, parameters, JSON and raw bodies, status codes, forwards, file data sources, payload
 * signing and the mapping of exceptions to JSON error bodies. Each test sends real HTTP requests
 * through call and checks the status and body, then reads headers from last.
 */
package scanserver.clientapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.function.BiFunction;

import javax.activation.FileDataSource;
import javax.servlet.DispatcherType;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import daltetec.util.ResponseHeaderFilter;
import scanserver.ExceptionBuilder;
import scanserver.HttpException;
import scanserver.HttpStatusCode;
import scanserver.RuntimeHttpException;
import scanserver.ScanAppErrorCode;

public class RestServletTest {
	/**
	 * Body type of the JSON POST; created checks that a date comes back in the same form it went
	 * in.
	 */
	public static class Doc {
		public String title;
		public int pages;
		public XMLGregorianCalendar created;
	}

	@Path("/rt")
	public static class Res {
		/**
		 * Both path segments come back from getParameter, so a1/x is answered as "a1/x".
		 */
		@GET @Path("items/{id}/{kind}")
		public void item(RestCallContext ctx) {
			ctx.setReturnObject(ctx.getParameter("id") + "/" + ctx.getParameter("kind"));
		}

		@DELETE @Path("items")
		public void delete(RestCallContext ctx) {
			ctx.setReturnObject("deleted");
		}

		/**
		 * HEAD with status 204 carries no body, so call returns "204 " with an empty body.
		 */
		@HEAD @Path("items")
		public void head(RestCallContext ctx) {
			ctx.setResponseStatus(204);
		}

		@GET @Path("params")
		public void params(RestCallContext ctx) throws Exception {
			// With b=TRUE the bool reads true, and l needs a long because 12345678901 is beyond
			// the int range; a missing or non-numeric i ends in 500.
			ctx.setReturnObject(ctx.getParameter("s") + "," + ctx.getParameterAsInt("i") + "," + ctx.getParameterAsLong("l") + "," + ctx.getParameterAsBool("b"));
		}

		@POST @Path("docs") @Consumes("application/json")
		public void doc(RestCallContext ctx) throws Exception {
			Doc doc = ctx.readObjectInRequest(Doc.class);
			// The increment shows that the body was parsed and written back: pages 2 is answered
			// as 3.
			doc.pages++;
			ctx.setReturnObject(doc);
		}

		@PUT @Path("docs")
		public void raw(RestCallContext ctx) throws Exception {
			// There is no @Consumes here, so a text/plain body is accepted and read as it is, with
			// its line breaks kept.
			ctx.setReturnObject("raw " + ctx.readPayloadAsString());
		}

		@GET @Path("status")
		public void status(RestCallContext ctx) {
			ctx.setResponseStatus(202);
			// The status set here is sent, and the Response object is written as JSON with sessId
			// and resId.
			ctx.setReturnObject(Response.from("s1").setResId(7));
		}

		@GET @Path("fwd")
		public void fwd(RestCallContext ctx) {
			// The call is forwarded to the item route of the same API, so the answer is "a/b" as
			// text/plain.
			ctx.setFwdPath("/rest/tapi/rt/items/a/b");
		}

		@GET @Path("file")
		public void file(RestCallContext ctx) throws Exception {
			File file = File.createTempFile("doc", ".txt");
			file.deleteOnExit();
			Files.writeString(file.toPath(), "file body");
			// Only the named attachment source yields a Content-Disposition header; a plain
			// FileDataSource gives none.
			if (ctx.hasParameter("name")) {
				FileAttachmentDataSource ds = new FileAttachmentDataSource(file);
				ds.setAttachmentName(ctx.getParameter("name"));
				ctx.setReturnObject(ds);
			} else {
				ctx.setReturnObject(new FileDataSource(file));
			}
		}

		@GET @Path("verified")
		public void verified(RestCallContext ctx) {
			// The body is signed only when the servlet supplies a verification provider, and only
			// CustomServlet does.
			ctx.verifyResponse();
			ctx.setReturnObject("signed");
		}

		@GET @Path("fail/{kind}")
		public void fail(RestCallContext ctx) throws Exception {
			// The tests expect these statuses: auth 401 with WWW-Authenticate, gone 404, checked
			// 450 INVALID_SESSION with canRetry true, runtime 404 NO_LICENSE, and any other kind
			// 500 SERVER_EXCEPTION.
			switch (ctx.getParameter("kind")) {
			case "auth": throw new HttpException("who?", HttpStatusCode.NotAuthorized);
			case "gone": throw new RuntimeHttpException("gone", HttpStatusCode.NotFound);
			case "checked": throw new ExceptionBuilder().errorCode(ScanAppErrorCode.INVALID_SESSION).canRetry(true).buildChecked();
			case "runtime": throw new ExceptionBuilder().errorCode(ScanAppErrorCode.NO_LICENSE).message("no").buildRuntime();
			default: throw new IllegalStateException("boom");
			}
		}
	}

	public static class Api extends RestApi {
		public Api() {
			super("tapi");
			addResourceClass(Res.class, new Res());
		}
	}

	/**
	 * Signs payloads as "sig:" plus the payload, sends the stack trace in error bodies and returns
	 * no generic message, so the exception's own message is sent.
	 */
	public static class CustomServlet extends RestServlet {
		@Override
		protected BiFunction<RestCallContext, Object, String> payloadVerificationProvider() {
			return (ctx, payload) -> "sig:" + payload;
		}

		@Override
		protected boolean sendStacktraceInfo() {
			return true;
		}

		@Override
		protected String genericErrorMsg() {
			return null;
		}
	}

	private static Server server;
	private static String base;
	private static HttpURLConnection last;

	@BeforeClass
	public static void start() throws Exception {
		// The API is added statically before start, and both servlets serve it under their own
		// prefix.
		RestServlet.addRestApi(new Api());
		ServletContextHandler context = new ServletContextHandler();
		context.addFilter(ResponseHeaderFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("X-Test", "on");
		context.addServlet(RestServlet.class, "/rest/*");
		context.addServlet(CustomServlet.class, "/custom/*");
		server = new Server(new InetSocketAddress("localhost", 0));
		server.setHandler(context);
		server.start();
		// The server was bound to port 0, so the port Jetty actually took is read from its
		// connector.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Returns the status and the body, separated by a space; last keeps the headers. */
	private static String call(String method, String path, String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (contentType != null)
			c.setRequestProperty("Content-Type", contentType);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(UTF_8));
		}
		// Kept before reading, so that tests can check the response headers after call returns.
		last = c;
		// For a status of 400 or more getInputStream throws, so the error stream is read; it may
		// be null when there is no body, which leaves an empty text.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), UTF_8));
	}

	private static String get(String path) throws Exception {
		return call("GET", path, null, null);
	}

	/**
	 * The JSON error body is checked by substring: the error code as a quoted string and canRetry
	 * as a bare boolean.
	 */
	private static void assertError(String response, int status, ScanAppErrorCode code, boolean canRetry) {
		assertTrue(response, response.startsWith(status + " "));
		assertTrue(response, response.contains("\"errorCode\":\"" + code + "\""));
		assertTrue(response, response.contains("\"canRetry\":" + canRetry));
	}

	@Test
	public void routesByMethodAndPath() throws Exception {
		assertEquals("200 a1/x", get("/rest/tapi/rt/items/a1/x"));
		assertEquals("200 deleted", call("DELETE", "/rest/tapi/rt/items", null, null));
		assertEquals("204 ", call("HEAD", "/rest/tapi/rt/items", null, null));
		// An unknown path under the API gives 400, a method with no route gives 404, and a
		// text/plain body to a JSON-only method gives 400; a charset parameter still matches
		// application/json.
		assertError(get("/rest/tapi/nothing"), 400, ScanAppErrorCode.HTTP_ERROR, false);
		assertError(call("PUT", "/rest/tapi/rt/items", null, ""), 404, ScanAppErrorCode.COMMUNICATION_ERROR, false);
		assertError(call("POST", "/rest/tapi/rt/docs", "text/plain", "{}"), 400, ScanAppErrorCode.HTTP_ERROR, false);
		assertTrue(call("POST", "/rest/tapi/rt/docs", "application/json; charset=UTF-8", "{}").startsWith("200 "));
	}

	@Test
	public void readsParameters() throws Exception {
		assertEquals("200 t,-3,12345678901,true", get("/rest/tapi/rt/params?s=t&i=-3&l=12345678901&b=TRUE"));
		assertError(get("/rest/tapi/rt/params?s=t&l=1&b=true"), 500, ScanAppErrorCode.SERVER_EXCEPTION, false);
		// Even the failure of a non-numeric i is answered with a JSON body, as the content type
		// shows.
		assertError(get("/custom/tapi/rt/params?i=x&l=1&b=true"), 500, ScanAppErrorCode.SERVER_EXCEPTION, false);
		assertTrue(last.getContentType().startsWith("application/json"));
	}

	@Test
	public void readsRequestBody() throws Exception {
		// pages comes back as 3 and created comes back unchanged.
		String doc = call("POST", "/rest/tapi/rt/docs", "application/json", "{\"title\":\"scan\",\"pages\":2,\"created\":\"2026-12-16T10:00:00Z\"}");
		assertTrue(doc, doc.startsWith("200 ") && doc.contains("\"pages\":3") && doc.contains("\"created\":\"2026-12-16T10:00:00Z\""));
		assertEquals("200 raw line1\nline2", call("PUT", "/rest/tapi/rt/docs", "text/plain", "line1\nline2"));
	}

	@Test
	public void writesResponses() throws Exception {
		assertEquals("200 a/b", get("/rest/tapi/rt/fwd"));
		assertTrue(last.getContentType().startsWith("text/plain"));
		String status = get("/rest/tapi/rt/status");
		assertTrue(status, status.startsWith("202 ") && status.contains("\"sessId\":\"s1\"") && status.contains("\"resId\":7"));
		assertTrue(last.getContentType().startsWith("application/json"));
	}

	@Test
	public void streamsDataSources() throws Exception {
		assertEquals("200 file body", get("/rest/tapi/rt/file"));
		assertEquals("text/plain", last.getContentType());
		assertNull(last.getHeaderField("Content-Disposition"));
		assertEquals("200 file body", get("/rest/tapi/rt/file?name=my%20scan.txt"));
		// The quoted name is followed by a filename* form in percent-encoded UTF-8; the request's
		// my%20scan.txt arrives as "my scan.txt".
		assertEquals("attachment; filename=\"my scan.txt\"; filename*=UTF-8''my%20scan.txt", last.getHeaderField("Content-Disposition"));
		// 9 is the byte length of "file body".
		assertEquals("9", last.getHeaderField("Content-Length"));
	}

	@Test
	public void addsPayloadVerification() throws Exception {
		assertEquals("200 signed", get("/custom/tapi/rt/verified"));
		assertEquals("sig:signed", last.getHeaderField("X-PAYLOAD-VERIFY"));
	}

	@Test
	public void turnsExceptionsIntoErrorBodies() throws Exception {
		assertError(get("/rest/tapi/rt/fail/auth"), 401, ScanAppErrorCode.OTHER_ERROR, false);
		assertEquals("LoginCredentials realm=\"rest\"", last.getHeaderField("WWW-Authenticate"));
		assertError(get("/rest/tapi/rt/fail/gone"), 404, ScanAppErrorCode.OTHER_ERROR, false);
		assertError(get("/rest/tapi/rt/fail/checked"), 450, ScanAppErrorCode.INVALID_SESSION, true);
		assertError(get("/rest/tapi/rt/fail/runtime"), 404, ScanAppErrorCode.NO_LICENSE, false);
		String other = get("/rest/tapi/rt/fail/other");
		assertError(other, 500, ScanAppErrorCode.SERVER_EXCEPTION, false);
		// The plain servlet hides the cause: the message is "Problem occurred" and the stack trace
		// is empty.
		assertTrue(other.contains("\"message\":\"Problem occurred\"") && other.contains("\"stackTrace\":\"\""));
		other = get("/custom/tapi/rt/fail/other");
		// CustomServlet sends the exception's message and its stack trace.
		assertTrue(other.contains("\"message\":\"boom\"") && other.contains("IllegalStateException: boom"));
	}

	@Test
	public void filterAddsInitParametersAsHeaders() throws Exception {
		get("/rest/tapi/rt/items/a/b");
		// The filter's init parameter X-Test=on comes back as a response header.
		assertEquals("on", last.getHeaderField("X-Test"));
	}
}
