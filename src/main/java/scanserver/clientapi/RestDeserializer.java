/*
 * Turns a request body reader into one object of type T.
 */
package scanserver.clientapi;

import java.io.Reader;

public interface RestDeserializer<T> {
	public T deserialize(Reader reader);
}
