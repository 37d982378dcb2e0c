// Stand-in for Volley's StringRequest in a renamed package: an f0.h_2 taking the volley.Response listeners; getHeaders() and getParams() keep their real names.
package volleytoolbox;

import f0.h_2;
import volley.Response;
import volley.VolleyError;

public class StringRequest extends h_2 {

	public StringRequest(int method, String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
		super(method, url, response -> listener.onResponse(response), error -> errorListener.onErrorResponse(new VolleyError(error)));
	}
}
