// Stand-in for App Indexing's AppIndexApi (an interface there; here the class of AppIndex.AppIndexApi): start and end, both through the tree's AppIndexConstants.appIndexApi.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import app.index.AppIndexConstants;

public class AppIndexApi {

	public PendingResult<Status> end(GoogleApiClient client, Action action) {
		return AppIndexConstants.appIndexApi.endAction(client, action.action);
	}

	public PendingResult<Status> start(GoogleApiClient client, Action action) {
		return AppIndexConstants.appIndexApi.startAction(client, action.action);
	}
}
