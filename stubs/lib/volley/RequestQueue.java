// Stand-in for Volley's RequestQueue in a renamed package: the e0.l_2 queue, so add(..) is the real Volley add(..).
package volley;

import android.content.Context;

import e0.l_2;

public class RequestQueue extends l_2 {

	public RequestQueue(Context context) {
		super(context);
	}
}
