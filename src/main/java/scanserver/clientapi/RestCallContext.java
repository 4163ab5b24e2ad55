/*
 * Wraps one servlet request and response for a REST call and merges request parameters with path
 * parameters set by the framework. Request parameters win over path parameters of the same name.
 * It reads the request body with Genson or with a custom RestDeserializer. A resource method reads
 * its inputs through the typed getters, then records its outcome (return object, forward path,
 * status, verify flag) in package-visible fields for the calling framework to act on.
 */
package scanserver.clientapi;

import com.owlike.genson.Genson;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import daltetec.util.SafeMethods;

import scanserver.model.ScanServerException;

public class RestCallContext
{
	private static final Logger LOG = Logger.getLogger( RestCallContext.class );

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	/**
	 * Filled by setPathParameter and consulted only when the request has no parameter of that
	 * name.
	 */
	private final Map<String, String> pathParams = new HashMap<>();
	protected final Genson genson;

	/**
	 * These package-visible fields stay false or null unless the matching setter below is called.
	 */
	boolean verifyResponse;
	String fwdPath = null;
	Object returnObject = null;
	Integer responseStatus = null;

	public RestCallContext(HttpServletRequest request, HttpServletResponse response, Genson genson)
	{
		this.request = request;
		this.response = response;
		this.genson = genson;
	}

	public Genson getGenson(){
		return genson;
	}

	/**
	 * Only sets the flag; nothing in this class reads it back.
	 */
	public void verifyResponse(){
		verifyResponse = true;
	}

	void setPathParameter(String param, String value)
	{
		pathParams.put( param, value );
	}

	public boolean hasParameter(String param)
	{
		return request.getParameter( param ) != null || pathParams.containsKey( param );
	}

	/**
	 * Looks in the request first and falls back to path parameters, so a query value id=5 wins
	 * over a path value id=7. An empty request value counts as present and is returned as is.
	 */
	public String getParameter(String param, String defValue)
	{
		String str = request.getParameter( param );
		if( str==null )
			str = pathParams.get( param );

		return str!=null ? str : defValue;
	}

	public String getParameter(String param)
	{
		return getParameter( param, null );
	}

	/**
	 * Both a missing value and an empty value fail here, so the typed getters below never parse an
	 * empty string.
	 */
	public String getParameterNotNull(String param) throws ScanServerException
	{
		String str = getParameter(param,null);
		if( str==null || str.isEmpty() )
			throw new ScanServerException( "Parameter "+param+" not present" );
		return str;
	}

	/**
	 * Missing, empty and non-numeric values all raise ScanServerException. For example, '12a'
	 * gives "Unparsable int value: '12a'" with the NumberFormatException as cause.
	 */
	public int getParameterAsInt(String param) throws ScanServerException
	{
		String str = getParameterNotNull( param );

		try {
			return Integer.parseInt( str );
		} catch(NumberFormatException ex) {
			throw new ScanServerException( String.format("Unparsable int value: '%s'", str), ex );
		}
	}

	/**
	 * Follows the same rules as the int getter, but accepts values outside the int range such as
	 * 3000000000.
	 */
	public long getParameterAsLong(String param) throws ScanServerException
	{
		String str = getParameterNotNull( param );

		try {
			return Long.parseLong( str );
		} catch(NumberFormatException ex) {
			throw new ScanServerException( String.format("Unparsable long value: '%s'", str), ex );
		}
	}

	/**
	 * Boolean.parseBoolean yields false for any text other than a case-insensitive true, such as
	 * yes or 1, rather than raising an error.
	 */
	public boolean getParameterAsBool(String param) throws ScanServerException
	{
		String str = getParameterNotNull( param );

		try {
			return Boolean.parseBoolean( str );
		} catch(IllegalArgumentException ex) {
			throw new ScanServerException( String.format("Unparsable boolean value: '%s'", str), ex );
		}
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}
	public HttpServletResponse getResponse()
	{
		return response;
	}

	/**
	 * Sets an object to be returned from the rest resource and serialized by the framework.
	 * @param returnObject
	 */
	public void setReturnObject(Object returnObject) {
		this.returnObject = returnObject;
	}

	public void setFwdPath(String fwdPath)
	{
		this.fwdPath = fwdPath;
	}

	/**
	 * Gets the payload as a string.
	 *
	 * @return the string representation of the payload
	 * @throws ScanServerException
	 */
	public String readPayloadAsString() throws ScanServerException {
		// Reads the whole body in 4096-char chunks. An IOException is wrapped in a
		// RuntimeException, which readObjectInRequest rethrows unchanged instead of converting it
		// to a ScanServerException.
		return readObjectInRequest( new RestDeserializer<String>() {
			@Override
			public String deserialize(Reader reader) {
				try {
					char buffer[] = new char[4096];
					int n;
					StringBuilder b = new StringBuilder();
					while ( -1 != (n = reader.read(buffer)) ) {
						b.append(buffer, 0, n);
					}
					return b.toString();
				} catch(IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public <T> T readObjectInRequest(Class<T> objClass) throws ScanServerException {
		return readObjectInRequest( objClass, null );
	}

	public <T> T readObjectInRequest(RestDeserializer<T> deserializer) throws ScanServerException {
		return readObjectInRequest( null, deserializer );
	}

	/**
	 * objClass wins if both arguments are given. If neither is given, the call ends in a
	 * ScanServerException with retry false.
	 */
	private <T> T readObjectInRequest(Class<T> objClass, RestDeserializer<T> deserializer) throws ScanServerException {
		String reqContentType = request.getContentType();
		// Parsing proceeds for any content type or none. A non-JSON type is only logged at trace
		// level.
		if(reqContentType!=null && !reqContentType.startsWith("application/json")){
			// not json: try to parse it anyway
			LOG.trace(String.format( "Request from client at %s to %s method=%s is not '%s', but '%s', will try to parse anyway.", request.getRemoteAddr(), request.getRequestURL(), request.getMethod(), "application/json", reqContentType ) );
		}

		Reader reader = null;
		try {
			/* body to Request object */
			reader = request.getReader();
			if(objClass!=null){
				return genson.deserialize(reader, objClass);
			} else if(deserializer!=null){
				return deserializer.deserialize( reader );
			} else {
				throw new Exception("Attempted to deserialize request object without providing a deserialize-to class or a custom deserializer.");
			}
		} catch(Exception ex){
			if(ex instanceof RuntimeException){
				throw (RuntimeException) ex;
			} else if(ex instanceof ScanServerException){
				throw (ScanServerException) ex;
			} else {
				/* retry=false: the request data could not be read or parsed */
				throw new ScanServerException(ex, false);
			}
		} finally {
			// Runs on every exit, including the rethrows above, so the request reader is always
			// handed to close.
			SafeMethods.close( reader );
		}
	}

	public void setResponseStatus(int responseStatus){
		this.responseStatus = responseStatus;
	}

	/* Override this method, if you want to apply custom cleanup to this call context */
	protected void cleanup(){

	}
	
}
