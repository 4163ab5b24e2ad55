package daltetec.util;

import java.io.Closeable;

/**
 * Null-safe helpers that swallow the failures of cleanup code.
 */
public class SafeMethods {
	public static void close(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Exception ex) {
			// nothing to do while cleaning up
		}
	}
}
