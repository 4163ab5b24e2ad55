package scanclient.model;

import java.awt.geom.Rectangle2D;

/**
 * Text extracted from an image or a zone of it, with the zone and the OCR confidence.
 */
public class ExtractionData {
	private String value;
	private Rectangle2D.Double rect;
	private int confidence;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Rectangle2D.Double getRect() {
		return rect;
	}

	public void setRect(Rectangle2D.Double rect) {
		this.rect = rect;
	}

	public int getConfidence() {
		return confidence;
	}

	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}
}
