// Stand-in for Volley's VolleyError in a renamed package: the same real error and message as the e0.r_2 it comes from.
package volley;

import e0.r_2;

public class VolleyError extends Exception {

	public VolleyError(r_2 error) {
		super(error.getMessage(), error.getCause());
	}
}
