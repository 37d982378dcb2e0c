// Stand-in for Volley's Response in a renamed package: only its two listener types, with their real method names.
package volley;

public class Response {

	/** Run on the main thread. */
	public interface Listener<T> {
		void onResponse(T response);
	}

	/** Run on the main thread. */
	public interface ErrorListener {
		void onErrorResponse(VolleyError error);
	}
}
