/*
 * Carries a session id, result id, error text and API version as public fields. The static
 * factories and the setters, which return this, let callers build a response in one chained
 * expression.
 */
package scanserver.clientapi;

/**
 * Holds/Transports execution result by ScanServer on the client
 */
public class Response 
{
	public String sessId;

	public int resId;

	public String err;

	public String apiVer;

	public static Response make() {
		return new Response();
	}

	public static Response from(String sessId) {
		return new Response(sessId);
	}

	public Response(String sessId) {
		this.sessId = sessId;
	}

	public Response(){
		
	}

	public Response setResId(int resId) {
		this.resId = resId;
		return this;
	}

	public Response setApiVer(String apiVer) {
		this.apiVer = apiVer;
		return this;
	}

	public Response setErr(String err) {
		this.err = err;
		return this;
	}

}
