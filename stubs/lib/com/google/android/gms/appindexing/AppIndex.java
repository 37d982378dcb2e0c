// Stand-in for App Indexing's AppIndex: API = the tree's AppIndexConstants.INDEX_API (handed to the client builder), AppIndexApi = the AppIndexApi.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

import app.index.AppIndexConstants;

public final class AppIndex {

	public static final Api<Api.ApiOptions.NoOptions> API = AppIndexConstants.INDEX_API;

	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	private AppIndex() {
	}
}
