// App Indexing's AppIndex under its shrunk name: a = the tree's AppIndexConstants.INDEX_API (handed to the client builder), c = the AppIndexApi.
package m0;

import app.index.AppIndexConstants;

public final class b_2 {

	public static final gms.api.Api<gms.api.Api.Client.ApiOptions> a = AppIndexConstants.INDEX_API;

	public static final c_2 c = new c_2();

	private b_2() {
	}
}
