// Stand-in for Volley's Volley helper under its shrunk name: a(..) = newRequestQueue(..), a started e0.l_2.
package f0;

import android.content.Context;

import e0.l_2;

public class i_2 {

	public static l_2 a(Context context) {
		l_2 queue = new l_2(context);
		queue.start();
		return queue;
	}
}
