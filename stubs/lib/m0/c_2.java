// App Indexing's AppIndexApi under its shrunk name (the type of m0.b_2.c; the code never names it): b(..) = start, a(..) = end, both through the tree's AppIndexConstants.appIndexApi.
package m0;

import com.google.android.gms.common.api.GoogleApiClient;

import app.index.AppIndexConstants;

public class c_2 {

	public void a(GoogleApiClient client, a_2 action) {
		AppIndexConstants.appIndexApi.endAction(client, action.action);
	}

	public void b(GoogleApiClient client, a_2 action) {
		AppIndexConstants.appIndexApi.startAction(client, action.action);
	}
}
