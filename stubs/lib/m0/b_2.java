// App Indexing's AppIndex under its shrunk name: a = the tree's AppIndexConstants.INDEX_API (handed to the client builder), c = the AppIndexApi.
package m0;

import com.google.android.gms.common.api.Api;

import app.index.AppIndexConstants;

public final class b_2 {

	public static final Api<Api.ApiOptions.NoOptions> a = AppIndexConstants.INDEX_API;

	public static final c_2 c = new c_2();

	private b_2() {
	}
}
