// Stand-in for Volley's Response as the login screen names it: only its two listener types, whose methods are both named a(..).
package e0;

public class Response {

	/** a(..) = onResponse(..), run on the main thread. */
	public interface Listener<T> {
		void a(T response);
	}

	/** a(..) = onErrorResponse(..), run on the main thread. */
	public interface ErrorListener {
		void a(VolleyError error);
	}
}
