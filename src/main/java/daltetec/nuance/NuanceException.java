/*
 * Checked failure of the OCR engine calls; the tests find it as an OcrException's cause.
 */
package daltetec.nuance;

public class NuanceException extends Exception {
	private static final long serialVersionUID = 1L;

	public NuanceException(String message) {
		super(message);
	}

	public NuanceException(String message, Throwable cause) {
		super(message, cause);
	}
}
