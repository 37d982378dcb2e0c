// Stand-in for Volley's StringRequest under its shrunk name: the real com.android.volley.toolbox.StringRequest, taking the e0.m_2 listeners, with l() = getHeaders() and n() = getParams().
package f0;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

import e0.m_2;
import e0.r_2;

public class h_2 extends com.android.volley.toolbox.StringRequest {

	public h_2(int method, String url, final m_2.b_2<String> listener, final m_2.a_2 errorListener) {
		super(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				listener.a(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.a(new r_2(error));
			}
		});
	}

	/** Volley sends what l() returns as the request headers. */
	@Override
	public Map<String, String> getHeaders() {
		return l();
	}

	/** Volley form-encodes what n() returns as the body, when it sends the request. */
	@Override
	protected Map<String, String> getParams() {
		return n();
	}

	public Map<String, String> l() {
		return Collections.emptyMap();
	}

	protected Map<String, String> n() {
		return null;
	}
}
