package scanserver;

/**
 * An unchecked application exception; the error code, retry flag and stack-trace flag are all set
 * through chained package-private setters after construction.
 */
public class ScanAppRTException extends RuntimeException implements IScanAppException {
	private static final long serialVersionUID = 4167275080349615779L;
	private ScanAppErrorCode errorCode;
	private boolean canRetry;
	private boolean logStackTrace;

	/**
	 * Package-private, so outside code goes through ExceptionBuilder.
	 */
	ScanAppRTException(String message) {
		super(message);
	}

	ScanAppRTException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScanAppErrorCode getErrorCode() {
		// Null until setErrorCode is called; both flags default to false.
		return this.errorCode;
	}

	public boolean isCanRetry() {
		return canRetry;
	}

	public boolean logStackTrace() {
		return this.logStackTrace;
	}

	ScanAppRTException setErrorCode(ScanAppErrorCode errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	ScanAppRTException setCanRetry(boolean canRetry) {
		this.canRetry = canRetry;
		return this;
	}

	ScanAppRTException setLogStackTrace(boolean logStackTrace) {
		this.logStackTrace = logStackTrace;
		return this;
	}
}
