package daltetec.nuance;

import java.util.stream.Collectors;

import daltetec.model.ocr.OcrPage;

/**
 * Turns the engine's recognition data into the model's page.
 */
public class NuanceConverter {
	private final RecData data;

	public NuanceConverter(RecData data) {
		this.data = data;
	}

	/**
	 * The words of a line are joined by spaces, the lines by new lines.
	 */
	public OcrPage getPage() {
		return new OcrPage(data.lines.stream()
				.map(line -> line.stream().map(word -> word.text).collect(Collectors.joining(" ")))
				.collect(Collectors.joining("\n")));
	}
}
