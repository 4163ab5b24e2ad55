/*
 * Maps HTTP requests onto Java methods of registered resource classes and writes their results
 * back as JSON, plain text or raw streams. The static addRestApi walks class- and method-level
 * Path annotations into a shared tree of path segments, where each "{x}" segment becomes a common
 * "{param}" node and each node maps HTTP methods to a ResourceMethod. For each request, service
 * walks that tree one segment at a time, collecting the values found at parameter nodes, then
 * checks the HTTP method and Consumes types. It then builds a RestCallContext and invokes the
 * method reflectively, inside the preInvoke/postInvoke hooks. Afterwards it forwards the request,
 * sets the status, or writes the context's return object, and every failure is turned into a JSON
 * ErrorObj through the sendError overloads. The tree is static, so registrations apply to every
 * servlet instance and must be made before requests arrive.
 */
package scanserver.clientapi;

import com.owlike.genson.Context;
import com.owlike.genson.Converter;
import com.owlike.genson.Factory;
import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.reflect.VisibilityFilter;
import com.owlike.genson.stream.ObjectReader;
import com.owlike.genson.stream.ObjectWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

import daltetec.util.SafeMethods;

import scanserver.IHttpException;
import scanserver.IScanAppException;
import scanserver.ScanAppErrorCode;
import scanserver.ScanAppRTException;
import scanserver.model.ScanServerException;

/**
 * Subclasses customise behaviour through the protected factory and hook methods; the error-related
 * hooks are read only once, in init.
 */
public class RestServlet extends HttpServlet {
	private static final long serialVersionUID = 6087801212103364362L;
	private static final Logger LOG = Logger.getLogger(RestServlet.class); 
	
	/**
	 * Expected parameter signature of a resource method: exactly one parameter whose type is
	 * RestCallContext or a subtype. At invocation the object from createRestCallContext is passed,
	 * so a subtype parameter only works when that factory returns that subtype.
	 */
	private static final Class[] PARAMS = {RestCallContext.class};
	
	/**
	 * Root of the routing tree, with an empty path element. addRestApi adds to it and service only
	 * reads it.
	 */
	private static final ResourceTree resourceTree = new ResourceTree("");
	
	/**
	 * Genson to use while serializing objects
	 */
	protected Genson gensonSer;
	
	/**
	 * Genson to use while deserializing objects
	 */
	protected Genson gensonDeser;
	
	/**
	 * Serialised by gensonSer with field access, so the field names become the JSON keys of every
	 * error body; a null message is dropped because nulls are skipped.
	 */
	class ErrorObj {
		ScanAppErrorCode errorCode;
		boolean canRetry;
		String message;
		String stackTrace;
		
		public ErrorObj(ScanAppErrorCode errorCode, String message, String stackTrace, boolean canRetry) {
			super();
			this.errorCode = errorCode;
			this.message = message;
			this.stackTrace = stackTrace;
			this.canRetry = canRetry;
		}
	}
	
	/**
	 * Both Genson instances come from here. Objects are read and written through their fields of
	 * any visibility rather than getters, and with their runtime class, so subclass fields are
	 * included. The flag does not change the settings in this implementation.
	 */
	protected GensonBuilder createGensonBuilder(boolean forSerialization) throws ServletException {
		final Converter<XMLGregorianCalendar> xmlGCConverter = createXMLGregorianCalendarGensonConverter();
		
		return new GensonBuilder()
			.withConverterFactory(new Factory<Converter<XMLGregorianCalendar>>() {
				@Override
				public Converter<XMLGregorianCalendar> create(Type type, Genson genson) {
					return xmlGCConverter;
				}
			})
			.withConverter(xmlGCConverter, XMLGregorianCalendar.class)
			.useMethods(false)
			.useRuntimeType(true)
			.useFields(true, VisibilityFilter.PRIVATE)
			.useIndentation(true)
			.setSkipNull(true);
	}
		
	/**
	 * XMLGregorianCalendar values travel as their lexical XML string: toXMLFormat on output,
	 * DatatypeFactory parsing on input. A factory failure becomes a ServletException, so init
	 * fails and the servlet is not put into service.
	 */
	protected Converter<XMLGregorianCalendar> createXMLGregorianCalendarGensonConverter() throws ServletException {
		try {
			final DatatypeFactory dtf = DatatypeFactory.newInstance();
			
			return new Converter<XMLGregorianCalendar>() {
				@Override
				public void serialize(XMLGregorianCalendar t, ObjectWriter writer, Context cntxt) throws Exception {
					writer.writeString(t.toXMLFormat());
				}
				
				@Override
				public XMLGregorianCalendar deserialize(ObjectReader reader, Context cntxt) throws Exception {
					return dtf.newXMLGregorianCalendar(reader.valueAsString());
				}
			};
		} catch(DatatypeConfigurationException ex) {
			throw new ServletException("Error while initializing Genson", ex);
		}
	}
	
	/**
	 * Called once per request by initCallContext with the deserialising Genson; overriding lets a
	 * subclass hand resource methods a richer context.
	 */
	protected RestCallContext createRestCallContext(HttpServletRequest request, HttpServletResponse response, Genson genson) {
		return new RestCallContext(request, response, genson);
	}
	
	/**
	 * Produces the X-PAYLOAD-VERIFY header value, used only when a context sets verifyResponse;
	 * the default yields an empty value.
	 */
	protected BiFunction<RestCallContext, Object, String> payloadVerificationProvider() {
		return (callCtx, payload) -> "";
	}
	
	/**
	 * When true, sendError includes the printed stack trace of the given Throwable in the error
	 * body; otherwise stackTrace is an empty string.
	 */
	protected boolean sendStacktraceInfo() {
		return false;
	}
	
	/**
	 * Any non-empty result replaces the message of every error response, so clients see only this
	 * text while the logs keep the detail. Return null or "" to pass real messages through.
	 */
	protected String genericErrorMsg() {
		return "Problem occurred";
	}
	
	/**
	 * Cached results of the hook methods above, filled in init so each hook runs once per servlet.
	 */
	private BiFunction<RestCallContext, Object, String> payloadVerificationProvider;
	private boolean sendStacktraceInfo;
	private String genericErrorMsg; 
    
	@Override
	public void init() throws ServletException {
		// Disable disk caching on Image io
		ImageIO.setUseCache(false);
		// find Image io spi which are not loaded automatically
		ImageIO.scanForPlugins();
		
		// Separate instances for output and input, built from the same builder method with a
		// different flag.
		gensonSer = createGensonBuilder(true).create();
		gensonDeser = createGensonBuilder(false).create();
		payloadVerificationProvider = payloadVerificationProvider();
		sendStacktraceInfo = sendStacktraceInfo();
		genericErrorMsg = genericErrorMsg();
	}	
	
	/**
	 * Pairs declared parameter names with captured segment values by position, up to the shorter
	 * list. For a method registered as "orders/{id}/items/{item}" and the request
	 * "orders/7/items/3", the names [id, item] meet the values [7, 3]. Surplus names or values are
	 * ignored.
	 */
	private RestCallContext initCallContext(
			HttpServletRequest request, HttpServletResponse response, Genson genson, String resPath, ResourceMethod resMethod, List<String> pathParams)
	{
		RestCallContext callCtx = createRestCallContext(request, response, genson);
		
		if (!resMethod.pathParams.isEmpty() && !pathParams.isEmpty())
			for(int i = 0; i < Math.min(resMethod.pathParams.size(), pathParams.size()); i++) {
				String param = resMethod.pathParams.get(i);
				String value = pathParams.get(i);
				if (LOG.isTraceEnabled())
					LOG.trace(String.format("For path %s, setting parameter %s to %s.", resPath, param, value));
				callCtx.setPathParameter(param, value);
			}
		
		return callCtx;
	}

	/**
	 * Runs after the context exists and before the resource method; anything it throws is handled
	 * exactly like an exception from the method.
	 */
	protected void preInvoke(RestCallContext ctx) {}
	
	/**
	 * Runs in a finally block around context creation and invocation, so it runs even when they
	 * fail, but before the response is written.
	 */
	protected void postInvoke() {}
	
	/**
	 * The argument must also be an Exception, because of the cast. The stack trace offered comes
	 * from its cause, not from the exception itself.
	 */
	protected void sendError(IScanAppException exception, HttpServletResponse resp) {
		Exception exc = (Exception)exception;
		sendError(exception.getErrorCode(), exc.getMessage(), exception.isCanRetry(), resp, exc.getCause());
	}	
	
	/**
	 * The HTTP status is taken from the error code's own statusCode.
	 */
	protected void sendError(ScanAppErrorCode errCode, String msg, boolean canRetry, HttpServletResponse resp) {
		sendError(errCode.statusCode, errCode, msg, canRetry, resp, null);
	}
	
	protected void sendError(ScanAppErrorCode errCode, String msg, boolean canRetry, HttpServletResponse resp, Throwable ex) {
		sendError(errCode.statusCode, errCode, msg, canRetry, resp, ex);
	}

	protected void sendError(int statusCode, ScanAppErrorCode errCode,
			String msg, HttpServletResponse resp) {
		sendError(statusCode, errCode, msg, resp, null);
	}
	
	/**
	 * Retry advice is carried over only from a ScanServerException; any other Throwable, or null,
	 * gives canRetry false.
	 */
	protected void sendError(int statusCode, ScanAppErrorCode errCode, String msg, HttpServletResponse resp, Throwable ex) {
	    boolean canRetry = false;
	    if (ex instanceof ScanServerException) {
	        canRetry = ((ScanServerException)ex).isCanRetry();
	    }
	    sendError(statusCode, errCode, msg, canRetry, resp, ex);
	}
	
	/**
	 * Final step of every error path: it sets the status before writing the body, because the body
	 * writer may commit the response. A failure to write is only logged, since the response can no
	 * longer be changed.
	 */
	protected void sendError(int statusCode, ScanAppErrorCode errCode, String msg, boolean canRetry, HttpServletResponse resp, Throwable ex)
	{
		String sStackTrace = "";
		if(sendStacktraceInfo && ex != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);			
			ex.printStackTrace(pw);
			sStackTrace = sw.toString();
		}
		
		if (genericErrorMsg != null && !genericErrorMsg.isEmpty())
			msg = genericErrorMsg;
		
		resp.setStatus(statusCode);
		ErrorObj errObj = new ErrorObj(errCode, msg, sStackTrace, canRetry);
		
		try {
			writeObjectToResponse(errObj, resp);
		} catch (IOException e) {
			String exceptionMsg = String.format("Failed to send exception error. Error message is: %s", e.getMessage());
			LOG.error(exceptionMsg);
		}
	}
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String remoteAddr = req.getRemoteAddr();

		//Identify the HTTP method
		String httpMethodStr = req.getMethod().toUpperCase();
		
		//Find the resource based on the path
		String pathInfo = req.getPathInfo() != null ? req.getPathInfo().substring(1) : "";
		if (LOG.isTraceEnabled())
			LOG.trace(String.format("%s: performing a %s on REST path %s", remoteAddr, httpMethodStr, pathInfo));
		
		ResourceTree resTree = resourceTree;
		
		
		// Each match is one non-empty segment, so "a//b/" yields "a" and "b".
		Matcher mParts = REGEX_PATH_PART.matcher(pathInfo);
		
		List<String> pathParams = new ArrayList<String>();
		
		String part;
		ResourceTree subTree;
		
		// A literal child is preferred over "{param}", so a segment is recorded as a parameter
		// value only when no literal sibling matches. With both "orders/new" and "orders/{id}"
		// registered, "orders/new" never reaches the parameter method.
		while (mParts.find()) {
			part = mParts.group(1);
			
			subTree = resTree.getSubTreeForPath(part);
			if (subTree == null) {
				subTree = resTree.getSubTreeForPath("{param}");
				if (subTree == null) {
					LOG.error("Unsupported Endpoint: " + pathInfo);
					// An unknown segment ends the request with 400 before the HTTP method is even
					// checked.
					sendError(HttpServletResponse.SC_BAD_REQUEST, ScanAppErrorCode.HTTP_ERROR, "Unsupported Endpoint: " + pathInfo, resp);
					return;
				}
				
				pathParams.add(part);
			}
			
			resTree = subTree;
		}
		
		if (LOG.isTraceEnabled())
			LOG.trace(String.format("Request mapped to resource %s", resTree.getPath()));
		
		HttpMethod httpMethod;
		try {
			// Only the five methods of the enum are accepted; others, such as OPTIONS, get 400.
			httpMethod = HttpMethod.valueOf(httpMethodStr);
		} catch(IllegalArgumentException ex) {
			LOG.error("Unsupported HTTP method: "+httpMethodStr, ex);
			sendError(HttpServletResponse.SC_BAD_REQUEST, ScanAppErrorCode.HTTP_ERROR, "Unsupported HTTP method: "+httpMethodStr, resp, ex);
			return;
		}
		
		//Check if the resource supports the HTTP method
		ResourceMethod resMethod = resTree.resMethods.get(httpMethod);
		if (resMethod == null) {
			String msg = String.format("%s: resource '%s' does not support method %s, rejecting.", remoteAddr, resTree.getPath(), httpMethod.name());
			LOG.error(msg);
			sendError(HttpServletResponse.SC_NOT_FOUND, ScanAppErrorCode.COMMUNICATION_ERROR, msg, resp);
			return;
		}
		
		if (LOG.isTraceEnabled())
			LOG.trace(String.format("HTTP method %s for resource '%s' is mapped to method %s::%s",
				httpMethodStr, resTree.getPath(), resMethod.resourceObject.getClass().getSimpleName(), resMethod.javaMethod.getName()));
		
		if (resMethod.acceptContentTypes != null && resMethod.acceptContentTypes.length > 0) {
			String reqContentType = req.getContentType();
			// parameters such as "; charset=UTF-8" are not part of the media type
			String reqMediaType = reqContentType != null ? reqContentType.split(";")[0].trim() : null;
			
			boolean foundMatch = false;
			for(String ct : resMethod.acceptContentTypes) {				
				if (ct != null && (ct.equals(reqMediaType) || ct.equals("*/*"))) {
					foundMatch = true;
					break;
				}
			}
			if (!foundMatch) {
				String msg = String.format(
						"%s: resource method %s::%s cannot accept content type %s, rejecting.",
						remoteAddr, resMethod.resourceObject.getClass().getSimpleName(), resMethod.javaMethod.getName(), reqContentType);
				
				LOG.error(msg);
				sendError(HttpServletResponse.SC_BAD_REQUEST, ScanAppErrorCode.HTTP_ERROR, msg, resp);
				return;
			} else if (LOG.isTraceEnabled())
				LOG.trace(String.format("Method can consume content type %s", reqContentType));
		}
		
		//invoke the resource method
		if (LOG.isTraceEnabled())
			LOG.trace(String.format("%s: invoking %s::%s", 
				remoteAddr, resMethod.resourceObject.getClass().getSimpleName(), resMethod.javaMethod.getName()));
		
		// Stays null if context creation fails, which the outer finally checks before cleanup.
		RestCallContext callCtx = null;
		try {
		
			try {
				callCtx = initCallContext(req, resp, gensonDeser, resTree.getPath(), resMethod, pathParams);
				preInvoke(callCtx);
				resMethod.javaMethod.invoke(resMethod.resourceObject, callCtx);
				
			}
			catch (Exception ex) 
			{
				// Exceptions from the resource method arrive wrapped in InvocationTargetException,
				// while those from initCallContext or preInvoke arrive directly. The cause chain
				// is searched for an IHttpException so an HTTP status raised deep inside is still
				// honoured.
				if (ex instanceof InvocationTargetException || ex instanceof IHttpException) {
					Throwable cause = ex instanceof InvocationTargetException ? ((InvocationTargetException)ex).getCause() : ex;
					while(cause != null && !(cause instanceof IHttpException)) cause = cause.getCause();
					
					// Reached only from the InvocationTargetException branch, because a direct
					// IHttpException stops the search at itself, so the cast holds. It restores
					// the method's own exception when no IHttpException was found.
					if (cause == null) cause = ((InvocationTargetException)ex).getCause();
				
					// The exception's reason code becomes the HTTP status. A 401 also gets a
					// WWW-Authenticate challenge, and a 500 is reported as SERVER_EXCEPTION while
					// other codes use OTHER_ERROR.
					if (cause instanceof IHttpException) {
						int reason = ((IHttpException)cause).getReasonCode();
						if (reason == HttpServletResponse.SC_UNAUTHORIZED)
							resp.addHeader("WWW-Authenticate", "LoginCredentials realm=\"rest\"");
						
						if (reason == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
							sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ScanAppErrorCode.SERVER_EXCEPTION, "Internal server error", resp, cause);
						} else {
							sendError(reason, ScanAppErrorCode.OTHER_ERROR, "Error", resp, cause);
						}
						return;
					} else {
						String msg = String.format("Error while calling resource method %s::%s",
								resMethod.resourceObject.getClass().getName(), resMethod.javaMethod.getName());
						
						// Application exceptions carry their own error code and retry flag, and
						// decide themselves whether a full stack trace is logged.
						if (cause instanceof IScanAppException)
						{
							IScanAppException scanExc = (IScanAppException)cause; 
							if (scanExc.logStackTrace())
								LOG.error(msg, cause);
							else
								LOG.error(msg+"\n"+cause.getMessage());
							sendError(scanExc, resp);
							return;
						}
						
						LOG.error(msg, cause);
						
						// Unwraps one more level, so the reported message is that of the
						// exception's own cause when it has one.
						if(cause.getCause() != null) {
							cause = cause.getCause();
						}

						sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ScanAppErrorCode.SERVER_EXCEPTION, cause.getMessage(), resp, cause);
						
						return;
					}
				} else {
					String msg = String.format("Error while calling resource method %s::%s",
							resMethod.resourceObject.getClass().getName(), resMethod.javaMethod.getName());
					
					// Direct exceptions: from context creation, from preInvoke, or reflection
					// failures such as IllegalAccessException.
					if (ex instanceof IScanAppException) 
					{
						IScanAppException scanExc = (IScanAppException)ex; 
						if (scanExc.logStackTrace())
							LOG.error(msg, ex);
						else
							LOG.error(msg+"\n"+ex.getMessage());
						
						sendError(scanExc, resp);
						return;
					}
					
					
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					LOG.error(msg, cause);

					sendError(ScanAppErrorCode.SERVER_EXCEPTION, ex.getMessage(), false, resp, cause);
					
					return;
				}
			} finally {
				// Runs before the success path below, so this hook cannot see the written
				// response.
				postInvoke();
			}
		
			// A forward replaces the whole response: status, verification header and return object
			// are not applied.
			if (callCtx.fwdPath != null) {
				if (LOG.isDebugEnabled())
					LOG.debug("Forwarding request to "+callCtx.fwdPath);
				getServletContext().getRequestDispatcher(callCtx.fwdPath).forward(req, resp);
				return;
			}
		  
			// Without an explicit status the container's default is kept.
			if (callCtx.responseStatus != null) { 
				resp.setStatus(callCtx.responseStatus);
			}
		  
			// A null return object sends no body.
			if (callCtx.returnObject != null) {
				// The header name is appended to Access-Control-Expose-Headers so scripts in a
				// browser may read it on cross-origin calls. A ScanAppRTException from the
				// provider replaces the body with an error.
				if(callCtx.verifyResponse) {
					try {
						String verification = payloadVerificationProvider.apply(callCtx, callCtx.returnObject);
						String exposed = resp.getHeader("Access-Control-Expose-Headers");
						resp.setHeader("Access-Control-Expose-Headers",
									   (exposed != null ? exposed + ", " : "") + "X-PAYLOAD-VERIFY");
						resp.addHeader("X-PAYLOAD-VERIFY", verification);
					} catch (ScanAppRTException e) {
						sendError(e, resp);
						return;
					}
				}
				
				// DataSource results are streamed byte for byte instead of being serialised.
				if (callCtx.returnObject instanceof DataSource) {
					DataSource ds = (DataSource)callCtx.returnObject;
					String ct = ds.getContentType();
					if (ct != null && !ct.isEmpty())
						resp.setContentType(ct);
					
					if (LOG.isTraceEnabled())
						LOG.trace(String.format("Will send custom response of type %s", ct));
					
					// Sends the name twice: quoted, and percent-encoded as UTF-8 in filename*.
					// URLEncoder turns spaces into "+", so "my report.pdf" must become
					// "my%20report.pdf", hence the replace.
					if (ds instanceof FileAttachmentDataSource) {
						FileAttachmentDataSource fads = (FileAttachmentDataSource)ds;
						if (fads.getAttachmentName() != null && !fads.getAttachmentName().isEmpty()) {
							resp.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"; filename*=UTF-8''%s",
								fads.getAttachmentName(), URLEncoder.encode(fads.getAttachmentName(), "UTF8").replace("+", "%20")));
						}
						resp.setContentLength((int)fads.getFile().length());
					}
					
					InputStream in = ds.getInputStream();
					if (in != null) {
						ServletOutputStream outputStream = resp.getOutputStream();
						try {
							
							// Copies through an 8 KB buffer until read returns -1, so the whole
							// stream is never held in memory.
							byte[] buf = new byte[8192];

							int count;
							while((count = in.read(buf)) != -1){
								outputStream.write(buf, 0, count);
							}

							outputStream.flush();
						} catch(IOException ex) {
							String msg = String.format("Error while sending response of content-type %s generated by resource method %s::%s",
								ct, resMethod.resourceObject.getClass().getSimpleName(), resMethod.javaMethod.getName());
							// A client aborting the download is not logged as an error; it is
							// matched by simple class name to avoid a compile-time dependency on
							// the container.
							if (!ex.getClass().getSimpleName().equals("ClientAbortException"))
								LOG.error(msg, ex);
						}finally {
							// Both streams are closed whether or not the copy succeeded.
							SafeMethods.close(outputStream);
							SafeMethods.close(in);
						}
					}
				}
				else {
					writeObjectToResponse(callCtx.returnObject, resp);
				}
			}
		}
		catch(Exception e)
		{
			// Catches failures after invocation, such as forwarding, streaming or writing.
			// sendError may then throw IllegalStateException, for example when the output stream
			// is already in use and getWriter is refused.
			String msg = String.format("Error while preparing response generated by resource method %s::%s",
					resMethod.resourceObject.getClass().getSimpleName(), resMethod.javaMethod.getName());
			LOG.error(msg, e);
			
			try {
				sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ScanAppErrorCode.SERVER_EXCEPTION, msg, resp, e);
			}
			catch(IllegalStateException e1) {
				//this may happen, and it is imposible to do anything
			}
		}
		finally {
			// The context is cleaned up on every path once it exists, including all early returns
			// above.
			if (callCtx != null)
				callCtx.cleanup();
		}
		
	}
	
	/**
	 * Strings are written verbatim as text/plain. Numbers are also labelled text/plain but go
	 * through Genson, so 42 is sent as 42; everything else is JSON. The character encoding must be
	 * set before getWriter for the writer to use UTF-8.
	 */
	private void writeObjectToResponse(Object obj, HttpServletResponse resp) throws IOException {
		resp.setCharacterEncoding("UTF-8");
		if(obj instanceof String || obj instanceof Number) {
			resp.setContentType("text/plain");
		}else {
			resp.setContentType("application/json");
		}
		if(obj instanceof String) {
			resp.getWriter().append((String)obj);
		} else {
			Writer writer = resp.getWriter();
			try	{
				gensonSer.serialize(obj, writer);
				writer.flush();
			} catch (Exception ex) {
				String msg = "Error while serializing response object of type " + obj.getClass().getName();
				LOG.error(msg, ex);

				// The error object goes through this same method again, after any partly written
				// output.
				sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ScanAppErrorCode.SERVER_EXCEPTION, msg, resp, ex);
			}finally{
				SafeMethods.close(writer);
			}
		}
	}
	
	/**
	 * Captures one path segment plus an optional trailing slash; find skips a leading slash, so
	 * "/a/b" gives "a" then "b".
	 */
	private static final Pattern REGEX_PATH_PART = Pattern.compile("([^/]+)/?");
	/**
	 * Matches a whole segment such as "{id}" and captures "id"; a name with other characters, like
	 * "{my-id}", is treated as a literal segment.
	 */
	private static final Pattern REGEX_PATH_PARAM = Pattern.compile("\\{(\\w+)\\}");
	
	/**
	 * Register the resources exposed by {@code api} with this servlet.
	 */
	public static void addRestApi(RestApi api) 
	{
		if (LOG.isTraceEnabled())
			LOG.trace(String.format("Processing RestApi subclass %s, namespace '%s'.", api.getClass().getSimpleName(), api.getNameSpace()));
		
		ResourceTree apiResTree;
		
		// An empty namespace registers directly under the root. Otherwise a new node is attached,
		// and since subtrees are keyed by name it replaces any earlier node for the same namespace
		// together with its registrations.
		String apiNS = api.getNameSpace();
		if (apiNS == null || apiNS.isEmpty()) {
			apiResTree = resourceTree;
		} else {
			apiResTree = new ResourceTree(apiNS);
			resourceTree.addSubTree(apiResTree);
		}
		
		//add all Resource classes specified for this api
		resourceClasses:
		for(Class<?> rc : api.getResourceClasses())
		{
			if (LOG.isTraceEnabled())
				LOG.trace(String.format("Processing resource class %s", rc.getSimpleName()));
			
			//lazy instantiated
			Object resObj = null;
			
			// Remains null when the class declares no Path; its methods must then supply their
			// own.
			ResourceTree clsResTree = null;
			
  	//add sub-paths specified at the class level
    Path resClassPath = rc.getAnnotation(Path.class);
    if (LOG.isTraceEnabled())
    	LOG.trace(String.format("Class resource path: %s", resClassPath != null ? resClassPath.value() : "null"));
  
    // Class path segments reuse existing nodes, so several classes can share a prefix.
    if ( resClassPath != null ) {
    	Matcher mParts = REGEX_PATH_PART.matcher(resClassPath.value());
    	Matcher mParams = REGEX_PATH_PARAM.matcher("");
    	
    	String pathElem;
    	ResourceTree subTree;
    	
    	while(mParts.find())
    	{
    		pathElem = mParts.group(1);
    		
    		if (mParams.reset(pathElem).matches())
    		{
    			LOG.warn(String.format("Path parameters not supported at the class level, resource class: %s", rc.getSimpleName()));
    			// A parameter in a class path skips the whole class, not just this segment.
    			continue resourceClasses;
    		}
    		
    		if (clsResTree == null)
    			clsResTree = apiResTree;
    		
    		subTree = clsResTree.getSubTreeForPath(pathElem);
    		if (subTree == null)
    		{
    			if (LOG.isTraceEnabled())
    				LOG.trace(String.format("Adding sub-path %s under path %s", pathElem, clsResTree.pathElement));
    			
    			subTree = new ResourceTree(pathElem);
    			clsResTree.addSubTree(subTree);
    		}
    		
    		clsResTree = subTree;
    	}
    	
    	// A class path with no segments, such as "/", also skips the class.
    	if (clsResTree == null)
    	{
    		LOG.warn(String.format("Invalid path declared for resource class %s: %s", rc.getSimpleName(), resClassPath.value()));
    		continue;
    	}
    }
    
  	// getMethods returns public methods, inherited ones included, in no guaranteed order.
  	for(Method rm : rc.getMethods()) {
  		if (LOG.isTraceEnabled())
  			LOG.trace(String.format("Processing resource method '%s'", rm.toString()));
  		
  		HttpMethod httpMethod = null;
  		// When several HTTP annotations are present, the first in enum order (POST, GET, PUT,
  		// DELETE, HEAD) wins.
  		for(HttpMethod hm : HttpMethod.values()) {
  			if (rm.getAnnotation(hm.httpAnnot) != null) {
  				httpMethod = hm;
  				break;
  			}
  		}
  		
  		if (httpMethod == null) {
  			LOG.trace("Method not annotated with an HTTP annotation, ignoring.");
  			continue;
  		}
  		
  		if(LOG.isTraceEnabled())
  			LOG.trace(String.format("Method annotated with %s", httpMethod.name()));
  		
  		//check if method has correct number and type of parameters
  		Class[] paramTypes = rm.getParameterTypes();
  		// Methods with any other arity are skipped with a warning rather than failing
  		// registration.
  		if (paramTypes.length != PARAMS.length) {
  			LOG.warn(String.format("Resource method '%s' does not have correct number of expected params: %d", rm.toString(), PARAMS.length));
  			continue;
  		}
  		
  		boolean wrongParams = false;
  		for(int i = 0; i < paramTypes.length; i++) {
  			if (!PARAMS[i].isAssignableFrom(paramTypes[i])) {
  				LOG.warn(String.format("Resource method '%s' has not the expected param type '%s'.", rm.toString(), paramTypes[i].getName()));
  				wrongParams = true;
  			}
  		}
  		
  		if (wrongParams) continue;
  		
  		if (LOG.isTraceEnabled())
  			LOG.trace("Method has a single parameter of type " + RestCallContext.class.getSimpleName());
  		
  		ResourceTree methodResTree = null;
  		
  		// Parameter names in path order, stored with the method because all parameters at one
  		// level share a single "{param}" node.
  		List<String> methodPathParams = new ArrayList<String>();
  		
  		//check if method has any sub-paths specified
  		Path resMethodPath = rm.getAnnotation(Path.class);
  		if (resMethodPath != null)
  		{
  			if (LOG.isTraceEnabled())
  				LOG.trace("Method resource path: "+resMethodPath.value());
  			
  			Matcher mParts = REGEX_PATH_PART.matcher(resMethodPath.value());
  			Matcher mParams = REGEX_PATH_PARAM.matcher("");

  			ResourceTree subTree;
  			String pathElem;
  			
  			// Method paths continue from the class node, or from the namespace node when the class
  			// has none. A class path "orders" with a method path "{id}/items" yields
  			// orders/{param}/items with names [id].
  			while(mParts.find()) {
  				if (methodResTree == null)
  					methodResTree = clsResTree != null ? clsResTree : apiResTree;
  				
  				pathElem = mParts.group(1);
  				
  				if (mParams.reset(pathElem).matches()) {
  					if (LOG.isTraceEnabled())
  						LOG.trace(String.format("Defining path parameter %s for path %s", mParams.group(1), pathElem));
  					
  					methodPathParams.add(mParams.group(1));
  					
  					subTree = methodResTree.getSubTreeForPath("{param}");
  					if (subTree == null) {
  						if (LOG.isTraceEnabled())
  							LOG.trace(String.format("Defining param path %s for resource method", pathElem));
  						
  						subTree = new ResourceTree("{param}");
  						methodResTree.addSubTree(subTree);
  					}
  					methodResTree = subTree;
  				} else {
  					subTree = methodResTree.getSubTreeForPath(pathElem);
  					if (subTree == null) {
  						if (LOG.isTraceEnabled())
  							LOG.trace(String.format("Defining path %s for resource method", pathElem));
  						
  						subTree = new ResourceTree(pathElem);
  						methodResTree.addSubTree(subTree);
  					}
  					methodResTree = subTree;
  				}
  			}
  			
  			// A method path with no segments cannot be placed and is skipped.
  			if (methodResTree == null) {
  				LOG.error(String.format("Invalid path '%s' declared for resource method %s::%s ", resMethodPath.value(), rc.getSimpleName(), rm.getName()));
  				continue;
  			}
  		}
  		else
  		{
  			// With no path on either the class or the method there is no node to attach to, so
  			// nothing is registered at the namespace node itself.
  			if (clsResTree == null) {
  				LOG.warn(String.format("Resource method %s::%s does not specify a path, but its class also does not specify a path, ignoring this method.", rc.getSimpleName(), rm.getName()));
  				continue;
  			}
  			methodResTree = clsResTree;
  		}
  		
  		// The first method registered for a node and HTTP method wins; because getMethods has no
  		// fixed order, which of two clashing methods wins is not predictable.
  		if (methodResTree.resMethods.containsKey(httpMethod))
  		{
  			LOG.warn(String.format("HTTP method %s has already been registered for resource path %s, ignoring method %s::%s.", httpMethod.name(), methodResTree.getPath(), rc.getSimpleName(), rm.getName()));
  			continue;
  		}
  		
  		//instantiate the resource class if not already done
  		if (resObj == null) {
  			resObj = api.getInstanceForResourceClass(rc);
  			if (resObj == null) {
  				//create a default instance
	  			try {
	  				resObj = rc.newInstance();
	  			} catch(Exception ex) {
	  				LOG.error("Error while creating an instance of resource class " + rc.getSimpleName(), ex);
	  				throw new RuntimeException(ex);
	  			}
  			}
  		}
  		
  		//add the Java method to the tree
  		Consumes methodConsumes = rm.getAnnotation(Consumes.class);
  		// A null type list means any request content type is accepted.
  		methodResTree.resMethods.put(httpMethod, new ResourceMethod(methodConsumes != null ? methodConsumes.value() : null, rm, resObj, methodPathParams));

  		if (LOG.isTraceEnabled())
  			LOG.trace(String.format("Registered method %s::%s for path %s and method %s", 
  				rc.getSimpleName(), rm.getName(), methodResTree.getPath(), httpMethod.name()));
  	}
  }
		
  if (LOG.isDebugEnabled())
  	LOG.debug(String.format("Registered RestApi class %s for namespace '%s'", api.getClass().getSimpleName(), api.getNameSpace()));
	}
	
	/**
	 * Supported HTTP methods
	 * 
	 */
	private static enum HttpMethod {
		/**
		 * Declaration order sets the annotation precedence used during registration.
		 */
		POST(POST.class),
		GET(GET.class),
		PUT(PUT.class),
		DELETE(DELETE.class),
		HEAD(HEAD.class);
		
		/**
		 * JAX-RS annotation that marks a Java method for this HTTP method.
		 */
		private final Class httpAnnot;
		
		HttpMethod(Class httpAnnot) {
			this.httpAnnot = httpAnnot;
		}
		
	}
	
	/**
	 * A resource method
	 */
	private static class ResourceMethod {
		private final String[] acceptContentTypes;
		private final Method javaMethod;
		private final Object resourceObject;
		/**
		 * Declared parameter names, in the same order as the values service collects from the
		 * request path.
		 */
		private final List<String> pathParams;
		
		ResourceMethod(String[] acceptContentTypes, Method javaMethod, Object resourceObject, List<String> pathParams) {
			super();
			this.acceptContentTypes = acceptContentTypes;
			this.javaMethod = javaMethod;
			this.resourceObject = resourceObject;
			this.pathParams = pathParams;
		}
	}
	
	/**
	 * A path resource tree, with Java method mapping at the leaves
	 */
	private static class ResourceTree {
		private final String pathElement;
		/**
		 * Children keyed by literal segment, or by "{param}" for the one parameter child of each
		 * node.
		 */
		private final Map<String, ResourceTree> subTrees = new HashMap<String, ResourceTree>();
		/**
		 * Registered handlers of this node, at most one per HTTP method.
		 */
		private final Map<HttpMethod, ResourceMethod> resMethods = new EnumMap<HttpMethod, ResourceMethod>(HttpMethod.class);	
		/**
		 * Set by addSubTree; null only for the root and for nodes not yet attached.
		 */
		private ResourceTree parent;
		
		private ResourceTree(String pathElement) {
			super();
			this.pathElement = pathElement;
		}
		
		private void addSubTree(ResourceTree subTree) {
			subTrees.put(subTree.pathElement, subTree);
			subTree.parent = this;
		}
		
		private ResourceTree getSubTreeForPath(String path) {
			return subTrees.get(path);
		}
		
		private boolean hasSubTrees() {
			return !subTrees.isEmpty();
		}
		
		private String getPath() {
			// Builds a display path by walking up to the root: for node "items" under "ns" under
			// the root, "ns" returns "/ns", so "items" returns "/ns/items"; the root itself
			// returns "/".
			return (parent == RestServlet.resourceTree || this == RestServlet.resourceTree ? "" : parent.getPath()) + "/"+ pathElement;
		}
	}
}
