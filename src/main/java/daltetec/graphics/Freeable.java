package daltetec.graphics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A native value with the code that frees it. Freeing twice frees once.
 */
public class Freeable<T> {
	private final T value;
	private final Consumer<T> freeFunction;
	private Freeable<?> chained;
	private boolean freed;

	public Freeable(T value, Consumer<T> freeFunction) {
		this.value = value;
		this.freeFunction = freeFunction;
	}

	public T getValue() {
		return value;
	}

	public void free() {
		if (freed)
			return;
		freed = true;
		freeFunction.accept(value);
		if (chained != null)
			chained.free();
	}

	/**
	 * Freeing this frees other too, after this value.
	 */
	public Freeable<T> chain(Freeable<?> other) {
		chained = other;
		return this;
	}

	/**
	 * Collects freeables so that one call frees them all.
	 */
	public static class Guard {
		private final List<Freeable<?>> freeables = new ArrayList<>();

		public static Guard get() {
			return new Guard();
		}

		public <F extends Freeable<?>> F add(F freeable) {
			freeables.add(freeable);
			return freeable;
		}

		public void free() {
			freeables.forEach(Freeable::free);
			freeables.clear();
		}
	}
}
