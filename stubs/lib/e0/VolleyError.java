// Stand-in for Volley's VolleyError as the login screen names it: the same real error and message as the e0.r_2 it comes from.
package e0;

public class VolleyError extends Exception {

	public VolleyError(r_2 error) {
		super(error.getMessage(), error.getCause());
	}
}
