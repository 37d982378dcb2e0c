// Stand-in for Volley's RequestQueue under its shrunk name: the real com.android.volley.RequestQueue, with a(..) as add(..).
package e0;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import f0.h_2;

public class l_2 extends RequestQueue {

	/**
	 * A queue built as Volley.newRequestQueue builds one: a disk cache in the app's cache folder
	 * "volley" and a BasicNetwork over HurlStack. The factories start it.
	 */
	public l_2(Context context) {
		super(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
	}

	public void a(h_2 request) {
		add(request);
	}
}
