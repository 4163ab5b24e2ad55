package daltetec.nuance;

/**
 * The text recognized in an image, with its confidence (0-100).
 */
public class SimpleTextResult {
	public final String text;
	public final int confidence;

	public SimpleTextResult(String text, int confidence) {
		this.text = text;
		this.confidence = confidence;
	}
}
