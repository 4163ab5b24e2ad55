package daltetec.freeimage;

import static daltetec.freeimage.FreeImageHelper.fiLib;

import java.io.File;

import com.sun.jna.Pointer;

import daltetec.graphics.Freeable;

/**
 * An image file, loaded into a FreeImage bitmap.
 */
public class FIBmpFile {
	private final File file;

	public FIBmpFile(File file) {
		this.file = file;
	}

	/**
	 * Loads the bitmap with FreeImage's load flags; the format comes from the file's content.
	 */
	public Freeable<Pointer> asFreeable(int flags) {
		String path = file.getAbsolutePath();
		int fif = fiLib.FreeImage_GetFileType(path, 0);
		Pointer dib = fif == FreeImageHelper.FreeImageLibrary.FIF_UNKNOWN ? null : fiLib.FreeImage_Load(fif, path, flags);
		if (dib == null)
			throw new IllegalArgumentException("FreeImage cannot load " + file);
		return FreeImageHelper.toFreeable(dib);
	}
}
