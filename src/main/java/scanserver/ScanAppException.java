package scanserver;

import scanserver.model.ScanServerException;

/**
 * A checked application exception whose error code and stack-trace flag are set by package-private
 * setters after construction, as ExceptionBuilder does. The retry flag goes to the superclass
 * constructor.
 */
public class ScanAppException extends ScanServerException implements IScanAppException {
	private static final long serialVersionUID = 5117082911065453929L;
	private ScanAppErrorCode errorCode;
	private boolean logStackTrace;

	/**
	 * Package-private, so code outside the package builds these through ExceptionBuilder.
	 */
	ScanAppException(String message) {
		super(message);
	}
	
	ScanAppException(String message, boolean canRetry) {
		super(message, canRetry);
	}

	ScanAppException(String message, Throwable cause, boolean canRetry) {
		super(message, cause, canRetry);
	}

	public ScanAppErrorCode getErrorCode() {
		// Null until setErrorCode is called.
		return this.errorCode;
	}

	public boolean logStackTrace() {
		return this.logStackTrace;
	}

	/**
	 * Returns this, so the builder can chain the setters.
	 */
	ScanAppException setLogStackTrace(boolean logStackTrace) {
		this.logStackTrace = logStackTrace;
		return this;
	}

	ScanAppException setErrorCode(ScanAppErrorCode code) {
		this.errorCode = code;
		return this;
	}
}
