package daltetec.model.ocr;

/**
 * The text recognized on a page.
 */
public class OcrPage {
	private final String text;

	public OcrPage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
