package scanserver;

/**
 * Symbolic statuses with their HTTP codes. Several names share a code (three give 401), so compare
 * constants, not codes. ServiceDenied(500) sits before the 450s, so declaration order is not code
 * order.
 */
public enum HttpStatusCode {
	OK(200), // everything is ok :)
	BadRequest(400), // ScanAppErrorCode.HTTP_ERROR
	NotAuthorized(401), // ScanAppErrorCode.AUTHENTICATION_FAILURE
	MissingCredentials(401), // not all credentials were passed
	UserAuthentication(401), // ScanAppErrorCode.LOGIN_ERROR
	NotFound(404), // ScanAppErrorCode.COMMUNICATION_ERROR & ScanAppErrorCode.NO_LICENSE
	NotAcceptable(406), // ScanAppErrorCode.INVALID_PAYLOAD, ASYNC_STATE_ERROR, EDOC_NOT_ALLOWED & SEARCH_NOT_ALLOWED
	NotEnoughLicenses(430), // not enough licenses
	JwtRefresh(431), // JWT session must be refreshed
	UnsupportedLicDomain(432), // license domain is not supported
	NameIsBanned(433), // predefined name has been banned
	ServiceDenied(500), // ScanAppErrorCode.SERVER_EXCEPTION and other server-side errors
	InvalidSession(450), // session has been invalidated
	OperationCanceled(451), // operation has been canceled
	NoSession(452); // session is not found for request

	private final int responseCode;

	HttpStatusCode() {
		this.responseCode = 403;
	}

	HttpStatusCode(int respCode) {
		this.responseCode = respCode;
	}

    public int getResponseCode() {
    	return this.responseCode;
    }
}
