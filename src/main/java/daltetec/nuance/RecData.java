package daltetec.nuance;

import java.util.ArrayList;
import java.util.List;

/**
 * What the engine recognized on a page: its lines, each a list of words in reading order.
 */
public class RecData {
	public final List<List<SimpleZone>> lines = new ArrayList<>();
}
