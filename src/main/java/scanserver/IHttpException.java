/*
 * Lets checked and unchecked HTTP exceptions report their status the same way.
 */
package scanserver;

public interface IHttpException {
	public int getReasonCode();

	public String getReasonMessage();
}
