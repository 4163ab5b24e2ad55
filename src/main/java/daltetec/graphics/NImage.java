package daltetec.graphics;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/**
 * An image in native memory: height rows of stride bytes each, bpp bits a pixel (8 grey, 24 or 32
 * BGR), stored top row first when topDown, else bottom row first.
 */
public class NImage {
	public final int width;
	public final int height;
	public final double dpi;
	public final int stride;
	public final int bpp;
	public final boolean topDown;
	private final Memory buffer;

	public NImage(int width, int height, double dpi, int stride, int bpp, boolean topDown, byte[] pixels) {
		this.width = width;
		this.height = height;
		this.dpi = dpi;
		this.stride = stride;
		this.bpp = bpp;
		this.topDown = topDown;
		buffer = new Memory((long) stride * height);
		buffer.write(0, pixels, 0, stride * height);
	}

	/**
	 * The pixels, for a reader that takes the rows as stored top row first when topDown, else
	 * bottom row first; that must be the image's own order.
	 */
	public Pointer getBuffer(boolean topDown) {
		if (topDown != this.topDown)
			throw new IllegalArgumentException("The image is stored " + (this.topDown ? "top-down" : "bottom-up"));
		return buffer;
	}

	/**
	 * A copy with the rows in the other order; the caller frees it.
	 */
	public NImage getVerticallyFlippedBuffer() {
		byte[] pixels = new byte[stride * height];
		for (int row = 0; row < height; row++)
			buffer.read((long) row * stride, pixels, (height - 1 - row) * stride, stride);
		return new NImage(width, height, dpi, stride, bpp, !topDown, pixels);
	}

	public void free() {
		buffer.close();
	}
}
