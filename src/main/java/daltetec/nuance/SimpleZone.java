package daltetec.nuance;

import java.awt.Rectangle;

/**
 * A zone of an image in pixels, with the text recognized in it and its confidence (0-100).
 */
public class SimpleZone {
	public final Rectangle rect;
	public String text;
	public int confidence;

	public SimpleZone(Rectangle rect) {
		this.rect = rect;
	}
}
