/*
 * Callback contract for asynchronous work; WebServiceTask hands its result to onResult.
 */
package tw.org.fennefen.phonereg;

public interface ResultCallbacks {
	public interface ResultListener {
		public void onFinished(boolean call);

		public void onResult(Object result);
	}
}
