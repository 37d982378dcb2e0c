// Stand-in for Volley's Response under its shrunk name: only its two listener types, b_2 = Listener, a_2 = ErrorListener.
package e0;

public class m_2 {

	/** Listener: a(..) = onResponse(..), run on the main thread. */
	public interface b_2<T> {
		void a(T response);
	}

	/** ErrorListener: a(..) = onErrorResponse(..), run on the main thread. */
	public interface a_2 {
		void a(r_2 error);
	}
}
