// Stand-in for App Indexing's AppIndex: API (no-op; handed to the client builder, and the tree's AppIndexConstants.INDEX_API), AppIndexApi = the AppIndexApi.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	private AppIndex() {
	}
}
