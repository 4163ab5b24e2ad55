package scanserver;

/**
 * value is the numeric error id. statusCode is the HTTP status for it, resolved from
 * HttpStatusCode at construction. Several errors share a status, e.g. COMMUNICATION_ERROR and
 * NO_LICENSE both give 404.
 */
public enum ScanAppErrorCode {
	/// generic
	HTTP_ERROR(1, HttpStatusCode.BadRequest),
	/// server-side exception
	SERVER_EXCEPTION(2, HttpStatusCode.ServiceDenied),
	/// authentication
	AUTHENTICATION_FAILURE(3, HttpStatusCode.NotAuthorized),
	/// session not found
	NO_SESSION(4, HttpStatusCode.NoSession),
	/// session has been invalidated
	INVALID_SESSION(5, HttpStatusCode.InvalidSession),
	/// Comm error? Connection closed, timeout, ...
	COMMUNICATION_ERROR(6, HttpStatusCode.NotFound), //NotFound
	/// No license
	NO_LICENSE(7, HttpStatusCode.NotFound), //NotFound
	/// invalid payload
	INVALID_PAYLOAD(8, HttpStatusCode.NotAcceptable),
	/// login failed
	LOGIN_ERROR(9, HttpStatusCode.UserAuthentication),
	/// incorrect state
	ASYNC_STATE_ERROR(10, HttpStatusCode.NotAcceptable),
	/// EDOC not allowed
	EDOC_NOT_ALLOWED(11, HttpStatusCode.NotAcceptable),
	/// failed to delete file
	FILE_DELETION_ERROR(12, HttpStatusCode.ServiceDenied),
	/// failed to rename file
	FILE_RENAME_ERROR(13, HttpStatusCode.ServiceDenied),
	/// user has canceled the operation
	OPERATION_CANCELED(14, HttpStatusCode.OperationCanceled),
	/// search not allowed
	SEARCH_NOT_ALLOWED(15, HttpStatusCode.NotAcceptable),
	/// General errors
	OTHER_ERROR(100, HttpStatusCode.ServiceDenied);

	/**
	 * Ids run 1 to 15, then 100, each distinct.
	 */
	public final int value;
	public final int statusCode; // HTTP status code for this error

	/**
	 * Takes a raw status for errors that have no HttpStatusCode constant.
	 */
	ScanAppErrorCode(int value, int statusCode) {
		this.value = value;
		this.statusCode = statusCode;
	}

	ScanAppErrorCode(int value, HttpStatusCode statusCode) {
		this.value = value;
		this.statusCode = statusCode.getResponseCode();
	}
}
