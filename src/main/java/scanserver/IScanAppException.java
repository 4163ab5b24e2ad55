package scanserver;

/**
 * Shared accessors for both the checked and unchecked application exceptions that ExceptionBuilder
 * produces.
 */
public interface IScanAppException {
	public boolean logStackTrace();

	public boolean isCanRetry();

	public ScanAppErrorCode getErrorCode();
}
