package scanserver;

/**
 * The unchecked counterpart of HttpException; a reason, when set, likewise wins over the raw code.
 */
public class RuntimeHttpException extends RuntimeException implements IHttpException {
	private static final long serialVersionUID = 1874601331497512534L;
	private HttpStatusCode reason = null;
	private int responseCode = 0;

	public RuntimeHttpException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public RuntimeHttpException() {
		this(HttpStatusCode.ServiceDenied);
	}

	public RuntimeHttpException(String message, HttpStatusCode reason) {
		super(message);
		this.reason = reason;
	}

	public RuntimeHttpException(HttpStatusCode reason) {
		super(reason.toString());
		this.reason = reason;
	}

	public int getReasonCode() {
		return (reason != null) ? reason.getResponseCode() : responseCode;
	}

	public String getReasonMessage() {
		// Unlike HttpException, falls back to the exception message rather than the code, so new
		// RuntimeHttpException("gone", 410) gives "gone".
		return (reason != null) ? reason.toString() : getMessage();
	}
}
