package scanserver.model;

/**
 * Checked base exception of the scan server; canRetry tells the client whether the call may be
 * repeated.
 */
public class ScanServerException extends Exception {
	private static final long serialVersionUID = 1L;
	private boolean canRetry = false;

	public ScanServerException(String message) {
		super(message);
	}

	public ScanServerException(String message, boolean canRetry) {
		super(message);
		this.canRetry = canRetry;
	}

	public ScanServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScanServerException(String message, Throwable cause, boolean canRetry) {
		super(message, cause);
		this.canRetry = canRetry;
	}

	public ScanServerException(Throwable cause, boolean canRetry) {
		super(cause);
		this.canRetry = canRetry;
	}

	public boolean isCanRetry() {
		return canRetry;
	}
}
