// Stand-in for Play services' AppIndexApi implementation under its shrunk name (no-op): nothing is indexed, so no result is pending.
package com.google.android.gms.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import app.index.AppIndexApi;
import app.index.IndexAction;

public final class v0_2 implements AppIndexApi {

	@Override
	public PendingResult<Status> startAction(GoogleApiClient client, IndexAction action) {
		return null;
	}

	@Override
	public PendingResult<Status> endAction(GoogleApiClient client, IndexAction action) {
		return null;
	}
}
