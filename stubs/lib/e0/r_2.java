// Stand-in for Volley's VolleyError under its shrunk name: holds the real com.android.volley.VolleyError as its cause, with the same message.
package e0;

import com.android.volley.VolleyError;

public class r_2 extends Exception {

	public r_2(VolleyError error) {
		super(error.getMessage(), error);
	}
}
