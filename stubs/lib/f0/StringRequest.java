// Stand-in for Volley's StringRequest as the login screen names it: an f0.h_2 (so l() and n() are its headers and params) taking the e0.Response listeners.
package f0;

import e0.Response;
import e0.VolleyError;

public class StringRequest extends h_2 {

	public StringRequest(int method, String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
		super(method, url, response -> listener.a(response), error -> errorListener.a(new VolleyError(error)));
	}
}
