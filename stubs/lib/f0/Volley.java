// Stand-in for Volley's Volley helper as the login screen names it: a(..) = newRequestQueue(..), a started e0.RequestQueue.
package f0;

import android.content.Context;

import e0.RequestQueue;

public class Volley {

	public static RequestQueue a(Context context) {
		RequestQueue queue = new RequestQueue(context);
		queue.start();
		return queue;
	}
}
