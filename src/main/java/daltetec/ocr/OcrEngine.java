package daltetec.ocr;

/**
 * Base of the OCR engine wrappers.
 */
public abstract class OcrEngine {
}
