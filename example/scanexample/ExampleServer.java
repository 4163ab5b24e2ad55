/*
 * main registers ExampleApi with the RestServlet before Jetty starts, and the API's constructor
 * adds ItemResource, whose annotated methods answer the item calls. Each of these methods gets a
 * RestCallContext, reads its path parameter or JSON body from it and hands its answer back through
 * setReturnObject instead of a return value. The items live in a list held by the resource, and an
 * item's id is its index there. A download writes one item to a temporary text file and returns it
 * as a named attachment.
 */
package scanexample;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

import daltetec.util.Log4j2Server;
import daltetec.util.ResponseHeaderFilter;
import scanserver.HttpStatusCode;
import scanserver.RuntimeHttpException;
import scanserver.clientapi.FileAttachmentDataSource;
import scanserver.clientapi.RestApi;
import scanserver.clientapi.RestCallContext;
import scanserver.clientapi.RestServlet;
import scanserver.model.ScanServerException;

/**
 * The library's caller: serves one RestApi under /rest/* on localhost, port from the
 * example.port property or the first argument (default 8080). Its log goes through a Log4j2Server
 * on the example.logPort property (default 4560), see example/log4j2.xml.
 */
public class ExampleServer {
	/**
	 * Its public fields are what a POST's JSON body fills and what the GET answers carry.
	 */
	public static class Item {
		public String name;
		public int pages;
	}

	@Path("/items")
	public static class ItemResource {
		/**
		 * An id is an index here, so ids run from 0 to size minus 1 in the order items were
		 * posted.
		 */
		private final List<Item> items = new ArrayList<>();

		@GET
		public void list(RestCallContext ctx) {
			ctx.setReturnObject(items);
		}

		@GET
		@Path("{id}")
		public void get(RestCallContext ctx) throws ScanServerException {
			int id = ctx.getParameterAsInt("id");
			// With two items, id 2 or -1 is refused here and answered with 404.
			if (id < 0 || id >= items.size())
				throw new RuntimeHttpException("No item " + id, HttpStatusCode.NotFound);
			ctx.setReturnObject(items.get(id));
		}

		@POST
		@Consumes("application/json")
		public void add(RestCallContext ctx) throws ScanServerException {
			// The new item is appended, so its id is the list's size before the add.
			items.add(ctx.readObjectInRequest(Item.class));
			ctx.setResponseStatus(201);
			// After a third add the size is 3, so the body names item 2, the id a later GET of
			// /items/2 uses.
			ctx.setReturnObject("item " + (items.size() - 1));
		}

		@GET
		@Path("{id}/file")
		public void download(RestCallContext ctx) throws Exception {
			Item item = items.get(ctx.getParameterAsInt("id"));
			// A new file is written on each download, and deleteOnExit removes it only when the
			// JVM exits.
			File file = File.createTempFile("item", ".txt");
			file.deleteOnExit();
			try (FileWriter w = new FileWriter(file)) {
				w.write(item.name + ": " + item.pages + " pages\n");
			}
			FileAttachmentDataSource ds = new FileAttachmentDataSource(file);
			// The client sees this name, not the temporary file's, as the file name of the
			// attachment.
			ds.setAttachmentName(item.name + ".txt");
			ctx.setReturnObject(ds);
		}
	}

	public static class ExampleApi extends RestApi {
		public ExampleApi() {
			super("example");
			// The resource's path /items comes after the API name example, which gives the
			// /rest/example/items URL printed by main.
			addResourceClass(ItemResource.class);
		}
	}

	public static void main(String[] args) throws Exception {
		// A first argument wins over the property, and parseInt throws on a non-number, which
		// stops startup.
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("example.port", "8080"));
		// bound before log4j2 starts, so that the Socket appender finds it
		Log4j2Server.createCustomSocketServer(Integer.getInteger("example.logPort", 4560), 50, InetAddress.getLoopbackAddress());
		// The origin value goes with the log events of this thread.
		ThreadContext.put("origin", "example");
		// The API is added statically, before Jetty creates the servlet that serves it.
		RestServlet.addRestApi(new ExampleApi());

		ServletContextHandler context = new ServletContextHandler();
		// The filter sets each of its init parameters as a header of every response to a request.
		FilterHolder headers = context.addFilter(ResponseHeaderFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		headers.setInitParameter("X-Served-By", "scan-example");
		context.addServlet(RestServlet.class, "/rest/*");

		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		LogManager.getLogger(ExampleServer.class).info("Serving http://localhost:{}/rest/example/items", port);
		// join keeps main blocked until the server stops.
		server.join();
	}
}
