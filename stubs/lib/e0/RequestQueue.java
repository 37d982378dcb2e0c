// Stand-in for Volley's RequestQueue as the login screen names it: the e0.l_2 queue, whose a(..) takes an f0.StringRequest.
package e0;

import android.content.Context;

public class RequestQueue extends l_2 {

	public RequestQueue(Context context) {
		super(context);
	}
}
