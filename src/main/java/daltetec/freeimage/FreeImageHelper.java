package daltetec.freeimage;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import daltetec.graphics.Freeable;

/**
 * FreeImage (the native library, libfreeimage) through JNA. Bitmaps keep their rows bottom row
 * first, FreeImage_GetPitch bytes apart.
 */
public class FreeImageHelper {
	public interface FreeImageLibrary extends Library {
		int FIF_UNKNOWN = -1;
		int FIC_MINISBLACK = 1;

		int FreeImage_GetFileType(String filename, int size);

		Pointer FreeImage_Load(int fif, String filename, int flags);

		void FreeImage_Unload(Pointer dib);

		int FreeImage_GetWidth(Pointer dib);

		int FreeImage_GetHeight(Pointer dib);

		int FreeImage_GetBPP(Pointer dib);

		int FreeImage_GetPitch(Pointer dib);

		int FreeImage_GetColorType(Pointer dib);

		Pointer FreeImage_GetBits(Pointer dib);

		Pointer FreeImage_ConvertToGreyscale(Pointer dib);

		Pointer FreeImage_CreateView(Pointer dib, int left, int top, int right, int bottom);
	}

	public static final FreeImageLibrary fiLib = Native.load("freeimage", FreeImageLibrary.class);

	/**
	 * The bitmap as 8-bit grey, the form the OCR takes. Each flag allows the conversion of one kind
	 * of source: bitonal (1 bit), other palettized (up to 8 bits) and colour (more than 8 bits); a
	 * bitmap that is not converted is returned as it is, as is one already 8-bit grey. A converted
	 * one is new, and the caller unloads both.
	 */
	public static Pointer convertToProcessableType(Pointer dib, boolean fromBitonal, boolean fromPalette, boolean fromColor) {
		int bpp = fiLib.FreeImage_GetBPP(dib);
		if (bpp == 8 && fiLib.FreeImage_GetColorType(dib) == FreeImageLibrary.FIC_MINISBLACK)
			return dib;
		if (!(bpp == 1 ? fromBitonal : bpp <= 8 ? fromPalette : fromColor))
			return dib;
		Pointer grey = fiLib.FreeImage_ConvertToGreyscale(dib);
		if (grey == null)
			throw new IllegalStateException("FreeImage cannot convert a " + bpp + "-bit bitmap to grey");
		return grey;
	}

	/**
	 * Freeing it unloads the bitmap.
	 */
	public static Freeable<Pointer> toFreeable(Pointer dib) {
		return new Freeable<>(dib, fiLib::FreeImage_Unload);
	}
}
