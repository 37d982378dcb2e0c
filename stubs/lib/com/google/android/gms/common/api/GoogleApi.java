// Stand-in for Play services' GoogleApi: getApiKey.
package com.google.android.gms.common.api;

import com.google.android.gms.common.api.internal.ApiKey;

public abstract class GoogleApi<O extends Api.ApiOptions> {

	public abstract ApiKey<O> getApiKey();
}
