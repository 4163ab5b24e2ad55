/*
 * A checked exception carrying an HTTP status, either as an HttpStatusCode or as a raw int; a set
 * reason takes precedence.
 */
package scanserver;

import scanserver.model.ScanServerException;

public class HttpException extends ScanServerException implements IHttpException {
	private static final long serialVersionUID = 1801329193143692042L;
	private HttpStatusCode reason = null;
	private int responseCode = 0;

	public HttpException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public HttpException() {
		this(HttpStatusCode.ServiceDenied);
	}

	public HttpException(String message, HttpStatusCode reason) {
		super(message);
		this.reason = reason;
	}

	public HttpException(HttpStatusCode reason) {
		super(reason.toString());
		this.reason = reason;
	}

	@Override
	public int getReasonCode() {
		// new HttpException("x", 418) gives 418, while new HttpException() gives ServiceDenied's
		// 500.
		return (reason != null) ? reason.getResponseCode() : responseCode;
	}

	@Override
	public String getReasonMessage() {
		// Without a reason, returns the number as text, for example "418".
		return (reason != null) ? reason.toString() : Integer.toString(responseCode);
	}
}
