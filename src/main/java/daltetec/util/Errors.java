package daltetec.util;

/**
 * Lets code that throws checked exceptions run where a Runnable is expected.
 */
public class Errors {
	@FunctionalInterface
	public interface CheckedRunnable {
		void run() throws Exception;
	}

	public static Errors rethrow() {
		return new Errors();
	}

	/**
	 * The Runnable throws what the wrapped code throws, the same exception, though unchecked to the
	 * compiler.
	 */
	public Runnable wrap(CheckedRunnable runnable) {
		return () -> {
			try {
				runnable.run();
			} catch (Exception ex) {
				Errors.<RuntimeException> sneakyThrow(ex);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> void sneakyThrow(Exception ex) throws E {
		throw (E) ex;
	}
}
