/*
 * Stand-in for the Nuance OCR SDK's wrapper, whose native SDK no registry serves: only the members
 * that NuanceEng calls, recognizing for real with Debian's tesseract-ocr command line. Its licence
 * check, Initialize, always refuses.
 */
package daltetec.nuance;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.imagetrust.tc.model.object.NuanceOcrConfig;
import com.sun.jna.Pointer;

import daltetec.graphics.NImage;

public class Nuance implements AutoCloseable {
	/** Set by tests alone, which begin behind the licence check. */
	static boolean initialized = false;

	private NuanceOcrConfig settings;

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * The licence check: no licence can be verified here, so every code is refused.
	 */
	public static void Initialize(String licenceCode) throws NuanceException {
		throw new NuanceException("Licence refused");
	}

	public Nuance() throws NuanceException {
		if (!initialized)
			throw new NuanceException("The OCR engine is not initialized");
	}

	public void setSettings(NuanceOcrConfig settings) {
		this.settings = settings;
	}

	/**
	 * Recognizes the page of the file with index pageNo (from 0).
	 */
	public RecData getRecData(File file, int pageNo) throws NuanceException {
		return recognize(readPage(file, pageNo), 0);
	}

	public void doSimpleZoneOCR(NImage image, List<SimpleZone> zones) throws NuanceException {
		int stride = image.topDown ? image.stride : -image.stride;
		recognizeZones(toImage(image.getBuffer(image.topDown), image.width, image.height, stride, image.bpp), zones);
	}

	public void doSimpleZoneOCR(File file, int pageNo, List<SimpleZone> zones) throws NuanceException {
		recognizeZones(readPage(file, pageNo), zones);
	}

	/**
	 * Rows are |stride| bytes apart from pixels on, the top row first, or the bottom row first when
	 * stride is negative; bpp is 8 (grey), 24 or 32 (BGR).
	 */
	public SimpleTextResult getSimpleOCRResult(Pointer pixels, int width, int height, int dpi, int stride, short bpp) throws NuanceException {
		RecData data = recognize(toImage(pixels, width, height, stride, bpp), dpi);
		return new SimpleTextResult(new NuanceConverter(data).getPage().getText(), confidence(data));
	}

	@Override
	public void close() {
		settings = null;
	}

	private static void recognizeZones(BufferedImage page, List<SimpleZone> zones) throws NuanceException {
		for (SimpleZone zone : zones) {
			Rectangle rect = zone.rect.intersection(new Rectangle(page.getWidth(), page.getHeight()));
			RecData data = recognize(page.getSubimage(rect.x, rect.y, rect.width, rect.height), 0);
			zone.text = new NuanceConverter(data).getPage().getText();
			zone.confidence = confidence(data);
		}
	}

	private static int confidence(RecData data) {
		return (int) data.lines.stream().flatMap(List::stream).mapToInt(word -> word.confidence).average().orElse(0);
	}

	private static BufferedImage readPage(File file, int pageNo) throws NuanceException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			if (in == null)
				throw new IOException("Cannot open " + file);
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				throw new NuanceException("Cannot read image " + file);
			ImageReader reader = readers.next();
			reader.setInput(in);
			return reader.read(pageNo);
		} catch (IOException ex) {
			throw new NuanceException("Cannot read image " + file, ex);
		}
	}

	private static BufferedImage toImage(Pointer pixels, int width, int height, int stride, int bpp) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		int bytes = bpp / 8;
		byte[] row = new byte[width * bytes];
		for (int y = 0; y < height; y++) {
			pixels.read((long) (stride < 0 ? height - 1 - y : y) * Math.abs(stride), row, 0, row.length);
			for (int x = 0; x < width; x++) {
				int i = x * bytes;
				int grey = bytes == 1 ? row[i] & 0xff : ((row[i] & 0xff) + (row[i + 1] & 0xff) + (row[i + 2] & 0xff)) / 3;
				image.getRaster().setSample(x, y, 0, grey);
			}
		}
		return image;
	}

	/**
	 * Runs tesseract on the image; dpi 0 lets it guess. Its words come back grouped in lines.
	 */
	private static RecData recognize(BufferedImage image, int dpi) throws NuanceException {
		File png = null;
		try {
			png = File.createTempFile("ocr", ".png");
			ImageIO.write(image, "png", png);
			List<String> command = new ArrayList<>(List.of("tesseract", png.getPath(), "stdout"));
			if (dpi > 0)
				command.addAll(List.of("--dpi", Integer.toString(dpi)));
			command.add("tsv");
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String tsv = new String(process.getInputStream().readAllBytes(), UTF_8);
			if (process.waitFor() != 0)
				throw new NuanceException("tesseract failed with exit code " + process.exitValue());

			// columns: level page block paragraph line word left top width height confidence text
			Map<String, List<SimpleZone>> lines = new LinkedHashMap<>();
			for (String row : tsv.split("\n")) {
				String[] cols = row.split("\t");
				if (cols.length < 12 || !cols[0].equals("5") || cols[11].isBlank())
					continue;
				SimpleZone word = new SimpleZone(new Rectangle(Integer.parseInt(cols[6]), Integer.parseInt(cols[7]), Integer.parseInt(cols[8]), Integer.parseInt(cols[9])));
				word.text = cols[11].trim();
				word.confidence = (int) Math.round(Double.parseDouble(cols[10]));
				lines.computeIfAbsent(cols[2] + "." + cols[3] + "." + cols[4], key -> new ArrayList<>()).add(word);
			}
			RecData data = new RecData();
			data.lines.addAll(lines.values());
			return data;
		} catch (IOException ex) {
			throw new NuanceException("OCR failed", ex);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new NuanceException("OCR interrupted", ex);
		} finally {
			if (png != null)
				png.delete();
		}
	}
}
