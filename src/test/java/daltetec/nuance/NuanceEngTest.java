/*
 * Tests NuanceEng on one page that is drawn once for the class and used in two forms: as a PNG
 * file and as raw BGR pixels wrapped in an NImage. The tests check whole-page text, zones given
 * relative to the page, the library lookup and the refusal of an engine once the initialized flag
 * is cleared. Zone results are compared in pixels for files and as the given fractions for images.
 */
package daltetec.nuance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.imagetrust.tc.model.object.NuanceOcrConfig;

import daltetec.graphics.NImage;
import daltetec.ocr.OcrException;
import scanclient.model.ExtractionData;
import scanserver.graphics.ocr.NuanceEng;

public class NuanceEngTest {
	/**
	 * Three bytes a pixel in TYPE_3BYTE_BGR, so a row is 800 * 3 = 2400 bytes with no padding.
	 */
	private static final int WIDTH = 800, HEIGHT = 400, STRIDE = WIDTH * 3;
	/**
	 * In pixels TOP_LEFT is 0, 20, 400, 120, spanning rows 20 to 140 around the PAYMENT baseline
	 * at 110. BOTTOM_RIGHT is 400, 240, 400, 140, holding TOTAL, drawn at x 480 with its baseline
	 * at 330.
	 */
	private static final Rectangle2D.Double TOP_LEFT = new Rectangle2D.Double(0, 0.05, 0.5, 0.3);
	private static final Rectangle2D.Double BOTTOM_RIGHT = new Rectangle2D.Double(0.5, 0.6, 0.5, 0.35);
	private static final NuanceOcrConfig CONFIG = new NuanceOcrConfig();
	private static byte[] pixels;
	private static File png;

	/** "PAYMENT" in the top left zone, "TOTAL" in the bottom right one, black on white, in colour. */
	@BeforeClass
	public static void drawPage() throws Exception {
		BufferedImage page = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
		g.drawString("PAYMENT", 40, 110);
		g.drawString("TOTAL", 480, 330);
		g.dispose();
		// The raster's own array holds the rows top row first, which is why nImage(true) takes it
		// unchanged.
		pixels = ((DataBufferByte) page.getRaster().getDataBuffer()).getData();
		png = File.createTempFile("page", ".png");
		png.deleteOnExit();
		ImageIO.write(page, "png", png);
	}

	private static NImage nImage(boolean topDown) {
		byte[] rows = pixels.clone();
		// Only for bottom-up does the loop run: row y moves to row HEIGHT - 1 - y, so row 0 lands
		// at offset 399 * 2400.
		for (int y = 0; !topDown && y < HEIGHT; y++)
			System.arraycopy(pixels, y * STRIDE, rows, (HEIGHT - 1 - y) * STRIDE, STRIDE);
		return new NImage(WIDTH, HEIGHT, 300, STRIDE, 24, topDown, rows);
	}

	private static List<String> values(List<ExtractionData> data) {
		return data.stream().map(ExtractionData::getValue).collect(Collectors.toList());
	}

	/** Tests begin behind the licence check. */
	@Before
	public void passLicenceCheck() {
		Nuance.initialized = true;
	}

	@Test
	public void locatesKernelLibraryAndSetsJnaPath() throws Exception {
		Path webapp = Files.createTempDirectory("webapp");
		Files.createDirectories(webapp.resolve("nuance/bin"));
		// Before libkernelapi.so exists the lookup is empty; once the file exists it yields that
		// directory.
		assertEquals(Optional.empty(), NuanceEng.locateNuanceLibPath(webapp.toFile(), Path.of("nuance/bin")));
		Files.createFile(webapp.resolve("nuance/bin/libkernelapi.so"));
		assertEquals(Optional.of(webapp.resolve("nuance/bin")), NuanceEng.locateNuanceLibPath(webapp.toFile(), Path.of("nuance/bin")));

		NuanceEng.setupJnaLibraryPathForNuance(webapp);
		// The webapp directory is appended to jna.library.path after a path separator.
		assertTrue(System.getProperty("jna.library.path").endsWith(File.pathSeparator + webapp));
	}

	@Test
	public void freshEngineIsRefused() throws Exception {
		// The engine is built while the flag is set; after the flag is cleared, new engines and
		// initialization throw, and the earlier engine fails with OcrException.
		NuanceEng engine = new NuanceEng();
		Nuance.initialized = false;
		assertThrows(RuntimeException.class, NuanceEng::new);
		assertThrows(RuntimeException.class, NuanceEng::initializeNuanceOcr);
		assertFalse(NuanceEng.isInitialized());
		assertThrows(OcrException.class, () -> engine.getPage(png, 0, CONFIG));
	}

	@Test
	public void recognizesPage() throws Exception {
		assertEquals("PAYMENT\nTOTAL", new NuanceEng().getPage(png, 0, CONFIG).getText());
		// A missing file fails as an OcrException whose cause is a NuanceException.
		assertTrue(assertThrows(OcrException.class, () -> new NuanceEng().getPage(new File("/nonexistent/a.tif"), 0, CONFIG)).getCause() instanceof NuanceException);
	}

	@Test
	public void extractsZonesOfFileInPixels() throws Exception {
		// Results follow the order of the zones passed, not their order on the page.
		List<ExtractionData> data = new NuanceEng().getExtractionDataList(png, WIDTH, HEIGHT, 0, List.of(BOTTOM_RIGHT, TOP_LEFT), CONFIG);
		assertEquals(List.of("TOTAL", "PAYMENT"), values(data));
		// The file variant returns pixels: 0.5 * 800 = 400, 0.6 * 400 = 240, 0.5 * 800 = 400, 0.35
		// * 400 = 140.
		assertEquals(new Rectangle2D.Double(400, 240, 400, 140), data.get(0).getRect());
		assertEquals(new Rectangle2D.Double(0, 20, 400, 120), data.get(1).getRect());
		assertTrue(data.get(0).getConfidence() > 50);
	}

	@Test
	public void extractsZonesOfImage() throws Exception {
		List<ExtractionData> data = new NuanceEng().getExtractionDataList(nImage(true), List.of(BOTTOM_RIGHT, TOP_LEFT), CONFIG);
		assertEquals(List.of("TOTAL", "PAYMENT"), values(data));
		assertEquals(List.of(BOTTOM_RIGHT, TOP_LEFT), data.stream().map(ExtractionData::getRect).collect(Collectors.toList()));
		// An empty zone list gives null, not an empty list.
		assertNull(new NuanceEng().getExtractionDataList(nImage(true), List.of(), CONFIG));
	}

	@Test
	public void extractsTextOfBottomUpImage() throws Exception {
		// The bottom-up image reads in the same order as the page, PAYMENT first.
		assertEquals("PAYMENT\nTOTAL", new NuanceEng().getExtractionData(nImage(false), CONFIG).getValue());
	}

	@Test
	public void extractsOneZoneOfFile() throws Exception {
		ExtractionData top = new NuanceEng().getExtractionData(png, WIDTH, HEIGHT, TOP_LEFT, 300, CONFIG);
		assertEquals("PAYMENT", top.getValue());
		// The single-zone file variant returns the rectangle as it was given, unlike the list
		// variant for files.
		assertEquals(TOP_LEFT, top.getRect());
		assertEquals("TOTAL", new NuanceEng().getExtractionData(png, WIDTH, HEIGHT, BOTTOM_RIGHT, 300, CONFIG).getValue());
	}
}
