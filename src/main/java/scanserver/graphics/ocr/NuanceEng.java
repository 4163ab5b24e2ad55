/*
 * Adapts the Nuance OCR wrapper to OcrEngine. It initializes the engine with a license code, finds
 * the native library directory, and runs full-page or zone OCR on files and on in-memory images.
 * Each OCR call opens its own Nuance session in try-with-resources, applies the NuanceOcrConfig
 * passed as options, and converts the results into OcrPage or ExtractionData. The static path
 * helpers must run before any native Nuance call so that JNA can find the kernel library.
 * FreeImage buffers are tracked with Freeable guards and released in finally blocks.
 */
package scanserver.graphics.ocr;

import com.imagetrust.tc.model.object.NuanceOcrConfig;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.ExtractionData;
import scanclient.model.index.IndexZone;

import daltetec.freeimage.FIBmpFile;
import daltetec.freeimage.FreeImageHelper;
import daltetec.graphics.Freeable;
import daltetec.graphics.NImage;
import daltetec.model.ocr.OcrPage;
import daltetec.nuance.Nuance;
import daltetec.nuance.NuanceConverter;
import daltetec.nuance.NuanceException;
import daltetec.nuance.RecData;
import daltetec.nuance.SimpleTextResult;
import daltetec.nuance.SimpleZone;
import daltetec.ocr.OcrEngine;
import daltetec.ocr.OcrException;
import daltetec.util.Errors;

public class NuanceEng extends OcrEngine
{
	static Logger logger = LogManager.getLogger( NuanceEng.class );

    /**
     * Initializes the engine only if no earlier constructor or initializeNuanceOcr call has done
     * so. Failures from decryption or from Initialize are passed through Errors.rethrow().
     */
    public NuanceEng() throws NuanceException {
		if(!Nuance.isInitialized()) {

			Errors.rethrow().wrap(()->{
				// The license code is the decrypted key with a literal C appended.
				String licCode = decryptKey() + "C";
				Nuance.Initialize(licCode);
			}).run();
		}
	}

	/**
	 * A relative nuanceLibPath is resolved against webappDir, and that directory is returned if it
	 * holds KernelAPI.dll on Windows or libkernelapi.so on Linux. Otherwise Windows gets empty,
	 * Linux searches /usr/local/lib for an SDK folder, and other platforms get empty.
	 */
	public static Optional<Path> locateNuanceLibPath(File webappDir, Path nuanceLibPath){
		File nuanceDir = new File(nuanceLibPath.toString());
		if(!nuanceLibPath.isAbsolute()) {
			nuanceDir = new File(webappDir, nuanceLibPath.toString());
		}

		String kernelFileName = Platform.isWindows() ?
				"KernelAPI.dll" :
				Platform.isLinux() ?
						"libkernelapi.so" : null;
		File kernelFile = kernelFileName != null ? new File(nuanceDir, kernelFileName) : null;
		if(kernelFile != null && kernelFile.exists()) {
			return Optional.of(nuanceDir.toPath());
		}

		if(Platform.isWindows()) {
			// on windows, only the given path is used
			return Optional.empty();
		}

		if(Platform.isLinux()) {
			Pattern pat = Pattern.compile("nuance-omnipage-csdk(-\\w+)?-(?<vMajor>\\d+)\\.(?<vMinor>\\d+)(?:-[0-9.]+)?");
			// newest version first
			Comparator<File> comp = (f1, f2)-> {
				try {
					Matcher m1 = pat.matcher(f1.getName());
					Matcher m2 = pat.matcher(f2.getName());
					if(m1.matches() && m2.matches()) {
						// Packs each version as major*1000000+minor, so subtraction orders by
						// major and then minor. For example, major 21 minor 3 gives 21000003,
						// which sorts ahead of major 20 minor 9 at 20000009, because v2-v1 gives
						// descending order. Names that do not match, or that fail to parse, fall
						// back to reverse name order.
						int v1 = (Integer.parseInt(m1.group("vMajor")) * 1000000) + Integer.parseInt(m1.group("vMinor"));
						int v2 = (Integer.parseInt(m2.group("vMajor")) * 1000000) + Integer.parseInt(m2.group("vMinor"));
						return v2 - v1;
					} else {
						// fall back to lex sorting
						return f2.getName().compareTo(f1.getName());
					}
				} catch(Exception e) {
					// fall back to lex sorting
					return f2.getName().compareTo(f1.getName());
				}
			};

			// Picks the highest-version folder; with no matching entries the result is empty.
			return Arrays.stream(new File("/usr/local/lib").listFiles(f->f.getName().startsWith("nuance-omnipage-csdk")))
					.sorted(comp)
					.findFirst()
					.map(f->f.toPath());
		}

		return Optional.empty();
	}

	/**
	 * Appends rather than replaces, so an existing jna.library.path is kept. With no previous
	 * value, the result starts with the path separator followed by the directory.
	 */
	public static void setupJnaLibraryPathForNuance(Path nuanceLibPath){
		// append the CSDK shared library directory to jna's search path
		System.setProperty("jna.library.path",
				String.format("%s%s%s",
						System.getProperty("jna.library.path", ""),
						System.getProperty("path.separator"),
						nuanceLibPath.toString()));
		logger.info(String.format("Setup/add jna library path for Nuance. Runtime directory is %s", System.getProperty("jna.library.path")));
	}

    /**
     * Unlike the constructor, runs without checking isInitialized.
     */
    public static void initializeNuanceOcr(){
		// initialize the Nuance engine with the license code
		Errors.rethrow().wrap(()->{
			String licCode = decryptKey() + "C";
			Nuance.Initialize(licCode);
		}).run();
	}

	public static boolean isInitialized(){
    	return Nuance.isInitialized();
	}

	/**
	 * options must be a NuanceOcrConfig. Otherwise the cast throws ClassCastException, which is
	 * not wrapped into OcrException, since only NuanceException is caught.
	 */
	public OcrPage getPage(File inImage, int pageNo, Object options) throws OcrException
	{
		try {
			NuanceOcrConfig settings = ( NuanceOcrConfig ) options;

			RecData data = getRecData( inImage, pageNo,settings );
			NuanceConverter nc = new NuanceConverter( data );

			return nc.getPage();
		} catch(NuanceException ex){
			throw new OcrException( "OCR error", ex );
		}

    }

	/**
	 * Each call opens and closes its own session. getPage converts the returned RecData after that
	 * session is closed.
	 */
	private static RecData getRecData(File inImage, int pageNo, NuanceOcrConfig sett) throws NuanceException
	{
		try (Nuance n=new Nuance()) {
			n.setSettings(sett);
			return n.getRecData(inImage, pageNo);
		}
	}

	/**
	 * Converts each zone with IndexZone.getRect against the image size, OCRs all zones in one
	 * session, and returns one ExtractionData per zone with the caller's original rectangle.
	 * Returns null, not an empty list, when zones is null or empty.
	 */
	public List<ExtractionData> getExtractionDataList(NImage nImage, List<Rectangle2D.Double> zones,
			Object options) {
		try {
			List<ExtractionData> eDataList = null;
			NuanceOcrConfig settings = ( NuanceOcrConfig ) options;
	
			List<SimpleZone> simpleZones = new ArrayList<>();
			// Maps each SimpleZone back to its input rectangle. Lookup relies on SimpleZone's
			// equals and hashCode, which is identity unless overridden.
			Map<SimpleZone,Rectangle2D.Double> zonesCache = new HashMap<>();
			
			if (zones != null && zones.size() > 0) {
				for (Rectangle2D.Double rect : zones) {
					Rectangle zoneRect = IndexZone.getRect(rect,nImage.width, nImage.height);
					SimpleZone z=new SimpleZone(zoneRect);
					simpleZones.add(z);
					zonesCache.put(z, rect);
				}
			}
	
			try(Nuance n = new Nuance()) {
				n.setSettings( settings );
				// Fills text and confidence into the same SimpleZone objects that are read after
				// the session closes.
				n.doSimpleZoneOCR(nImage, simpleZones );
			}

	
			if(simpleZones.size()>0){
				eDataList = new ArrayList<>();
				for(SimpleZone simpleZone:simpleZones){
					ExtractionData eData = new ExtractionData();
					eData.setValue( simpleZone.text );
					eData.setRect(zonesCache.get(simpleZone));
					eData.setConfidence(simpleZone.confidence);
					eDataList.add( eData );
				}
			}
	
			return eDataList;
		} catch(NuanceException ex){
			throw new OcrException( "OCR error", ex );
		}
	}
	
	/**
	 * zones must be a List of Rectangle2D.Double (unchecked cast). Unlike the NImage variant, the
	 * returned rectangles are the converted pixel rectangles from SimpleZone.rect, not the input
	 * ones. Returns null when there are no zones.
	 */
	public List<ExtractionData> getExtractionDataList(File inImage, int imgWidth, int imgHeight, int pageNo, Object zones,
			Object options) throws OcrException
	{
		try {
			List<ExtractionData> eDataList = null;
			NuanceOcrConfig settings = ( NuanceOcrConfig ) options;
	
			List<Rectangle2D.Double> rectList = ( List<Rectangle2D.Double> ) zones;
			List<SimpleZone> simpleZones = new ArrayList<>();
	
			if (rectList != null && rectList.size() > 0) {
				for (Rectangle2D.Double rect : rectList) {
					Rectangle zoneRect = IndexZone.getRect(rect,imgWidth,imgHeight);
					SimpleZone z=new SimpleZone(zoneRect);
					simpleZones.add(z);
				}
			}
	
			getSimpleZoneOcr(inImage,pageNo,simpleZones,settings);
	
			if(simpleZones.size()>0){
				eDataList = new ArrayList<>();
				for(SimpleZone simpleZone:simpleZones){
					ExtractionData eData = new ExtractionData();
					eData.setValue( simpleZone.text );
					eData.setRect(new Rectangle2D.Double(simpleZone.rect.x, simpleZone.rect.y,simpleZone.rect.width, simpleZone.rect.height));
					eData.setConfidence(simpleZone.confidence);
					eDataList.add( eData );
				}
			}
			return eDataList;
		} catch(NuanceException ex){
			throw new OcrException( "OCR error", ex );
		}
	}
	
	private static void getSimpleZoneOcr(File inImage,int pageNo,List<SimpleZone> zones,NuanceOcrConfig sett) throws NuanceException
	{
		try (Nuance n=new Nuance()) {
			n.setSettings(sett);
			n.doSimpleZoneOCR(inImage, pageNo, zones);
		}
	}

	/**
	 * OCRs the whole in-memory image with no zones and returns null if the engine gives no result.
	 * Width, height, stride and bpp are always taken from the original image, even when a flipped
	 * copy is OCRed.
	 */
	public ExtractionData getExtractionData(NImage nImg, Object options) throws OcrException {
		try {
			ExtractionData eData = null;
			NuanceOcrConfig settings = ( NuanceOcrConfig ) options;
			SimpleTextResult simpleTextResult;

			try (Nuance n=new Nuance()) {
				n.setSettings(settings);

				// OCR a top-down buffer; a bottom-up image is flipped into a temporary copy first
				NImage topDownNImage = null;
				try {
					topDownNImage = nImg.topDown ? nImg : nImg.getVerticallyFlippedBuffer();

					// dpi is truncated to int and bpp narrowed to short for the native call.
					simpleTextResult =  n.getSimpleOCRResult(topDownNImage.getBuffer(topDownNImage.topDown),nImg.width, nImg.height, (int)nImg.dpi, nImg.stride, (short)nImg.bpp);
				} finally {
					// Frees only a flipped copy made here; the caller's image is never freed.
					if(topDownNImage!=null && topDownNImage!=nImg) {
						topDownNImage.free();
					}
				}
			}


			if(simpleTextResult!=null){
				eData = new ExtractionData();
				eData.setValue( simpleTextResult.text );
				eData.setConfidence(simpleTextResult.confidence);
			}
	
			return eData;
		} catch(NuanceException ex){
			throw new OcrException( "OCR error", ex );
		}
	}

	/**
	 * Crops the zone out of the file with FreeImage, OCRs the snippet, and reports the input zone
	 * as the rectangle. The guard frees the snippet and its chained source on every exit path.
	 */
	public ExtractionData getExtractionData(File inImage, int imgWidth, int imgHeight, Rectangle2D.Double zone, int dpi, Object options) throws OcrException {
		Freeable.Guard guard = new Freeable.Guard();
		try {
			ExtractionData eData = null;
			NuanceOcrConfig settings = (NuanceOcrConfig) options;
			// Used here only for the width and height passed to OCR. The crop itself is sized from
			// the loaded bitmap through getAbsoluteRectangle.
			Rectangle zoneRect = IndexZone.getRect(zone, imgWidth, imgHeight);

			Pointer snippet = guard.add(loadWithFIAndCrop(inImage, zone)).getValue();

			SimpleTextResult simpleTextResult = getSimpleOCRResult(snippet, zoneRect, dpi, settings);

			if (simpleTextResult != null) {
				eData = new ExtractionData();
				eData.setValue(simpleTextResult.text);
				eData.setRect(zone);
				eData.setConfidence(simpleTextResult.confidence);
			}

			return eData;
		} catch(NuanceException ex) {
			throw new OcrException( "OCR error", ex );
		} finally {
			guard.free();
		}
	}

	private static SimpleTextResult getSimpleOCRResult(Pointer snippet, Rectangle zoneRect, int dpi, NuanceOcrConfig sett) throws NuanceException
	{
		try (Nuance n=new Nuance()) {
			n.setSettings(sett);
			// FreeImage stores scanlines bottom-up. The pitch is passed negated and the bit depth
			// fixed at 8.
			return n.getSimpleOCRResult(FreeImageHelper.fiLib.FreeImage_GetBits(snippet), zoneRect.width, zoneRect.height, dpi, -FreeImageHelper.fiLib.FreeImage_GetPitch(snippet), (short)8);
		}
	}

	/**
	 * Loads page 0, converts it to a processable type if needed, and returns a FreeImage view of
	 * the zone chained to its source bitmap.
	 */
	private static Freeable<Pointer> loadWithFIAndCrop(File file, Rectangle2D.Double zone) {
		// On a RuntimeException, the guard frees whatever was loaded so far before rethrowing. On
		// success, the bitmaps leave through the returned chain.
		Freeable.Guard guard = Freeable.Guard.get();
		try {
			Freeable<Pointer> freeable = new FIBmpFile(file).asFreeable(0);
			guard.add(freeable);

			int width = FreeImageHelper.fiLib.FreeImage_GetWidth(freeable.getValue());
			int height = FreeImageHelper.fiLib.FreeImage_GetHeight(freeable.getValue());

			// convert to an image type that can be processed
			Pointer processablePtr = FreeImageHelper.convertToProcessableType(freeable.getValue(), true, true, true);
			// When conversion produced a new bitmap, the original is freed at once and the
			// converted one is tracked instead.
			if (processablePtr != freeable.getValue()) {
				// clean up previous freeable value
				freeable.free();
				freeable = guard.add(FreeImageHelper.toFreeable(processablePtr));
			}

			Rectangle zoneRect = getAbsoluteRectangle(zone, width, height);

			// FreeImage_CreateView takes left, top, right and bottom, so the right edge is
			// x+width. For example, 100+250 gives 350.
			Pointer cropped = FreeImageHelper.fiLib.FreeImage_CreateView(freeable.getValue(), zoneRect.x, zoneRect.y, zoneRect.x + zoneRect.width, zoneRect.y + zoneRect.height);
			return FreeImageHelper.toFreeable(cropped).chain(freeable);

		} catch(RuntimeException e) {
			guard.free();
			throw e;
		}
	}

	/**
	 * Scales a relative zone to pixels, truncating each value. For example, x 0.1 and width 0.25
	 * on a 1000-pixel-wide image give x 100 and width 250.
	 */
	private static Rectangle getAbsoluteRectangle(Rectangle2D.Double zone, int width, int height){
		return new Rectangle( (int)(zone.getX()*width), (int)(zone.getY()*height), (int)(zone.getWidth()*width), (int)(zone.getHeight()*height) );
	}

	/**
	 * Gets the license key by calling EncryptUtils.decryptString through reflection on the
	 * embedded constant, so this class has no compile-time reference to EncryptUtils. Any failure,
	 * including a missing class, becomes a RuntimeException.
	 */
	private static String decryptKey() {
		try {
			Class<?> euc = Class.forName("scanclient.util.EncryptUtils");
			Method dm = euc.getMethod("decryptString", String.class);
			return (String) dm.invoke(null, "7sA14OfEtMCguVBbAxddCA==");
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
