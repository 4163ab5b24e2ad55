/*
 * A fluent builder that gathers the exception settings and then produces either a checked
 * ScanAppException or an unchecked ScanAppRTException with the same values. Defaults: not
 * retryable, stack trace logged, SERVER_EXCEPTION, empty message.
 */
package scanserver;

import scanclient.util.StringUtils;

public class ExceptionBuilder {
	private boolean canRetry = false;
	private boolean logStackTrace = true;
	private Throwable cause;
	private ScanAppErrorCode errorCode = ScanAppErrorCode.SERVER_EXCEPTION;
	private String message = "";

	public ExceptionBuilder canRetry(boolean canRetry) {
		this.canRetry = canRetry;
		return this;
	}

	public ExceptionBuilder logStackTrace(boolean logStackTrace) {
		this.logStackTrace = logStackTrace;
		return this;
	}

	public ExceptionBuilder cause(Throwable cause) {
		this.cause = cause;
		return this;
	}

	public ExceptionBuilder errorCode(ScanAppErrorCode errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public ExceptionBuilder message(String message) {
		this.message = message;
		return this;
	}

	public ScanAppException buildChecked() {

		// With no message but a cause, the cause's message is used, so cause(new IOException("disk
		// full")) gives "disk full". The builder's own field is overwritten, so later builds reuse
		// it.
		if (StringUtils.nullOrEmpty(message) && cause != null) {
			message = cause.getMessage();
		}

		// The checked type takes canRetry through its constructor.
		ScanAppException exception = (cause != null) ? new ScanAppException(message, cause, canRetry) : new ScanAppException(message, canRetry);
		return exception.setErrorCode(errorCode).setLogStackTrace(logStackTrace);
	}

	public ScanAppRTException buildRuntime() {

		if (StringUtils.nullOrEmpty(message) && cause != null) {
			message = cause.getMessage();
		}

		ScanAppRTException exception = (cause != null) ? new ScanAppRTException(message, cause) : new ScanAppRTException(message);
		// The runtime type takes canRetry through a setter instead.
		return exception.setCanRetry(canRetry).setErrorCode(errorCode).setLogStackTrace(logStackTrace);
	}
}
