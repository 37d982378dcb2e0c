// Stand-in for Volley's Volley helper in a renamed package: newRequestQueue(..) gives a started volley.RequestQueue.
package volleytoolbox;

import android.content.Context;

import volley.RequestQueue;

public class Volley {

	public static RequestQueue newRequestQueue(Context context) {
		RequestQueue queue = new RequestQueue(context);
		queue.start();
		return queue;
	}
}
