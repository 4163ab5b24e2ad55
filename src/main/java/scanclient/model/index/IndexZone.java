package scanclient.model.index;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class IndexZone {
	/**
	 * A zone given relative to the image size (0..1), in pixels of an image of width x height;
	 * fractions of a pixel are cut off.
	 */
	public static Rectangle getRect(Rectangle2D.Double relative, int width, int height) {
		return new Rectangle((int) (relative.x * width), (int) (relative.y * height), (int) (relative.width * width), (int) (relative.height * height));
	}
}
