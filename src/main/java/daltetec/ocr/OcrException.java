/*
 * Unchecked OCR failure that wraps the exception that caused it.
 */
package daltetec.ocr;

public class OcrException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OcrException(String message, Throwable cause) {
		super(message, cause);
	}
}
