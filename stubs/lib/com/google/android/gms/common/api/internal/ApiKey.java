// Stand-in for Play services' ApiKey: getApiName.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Api;

public abstract class ApiKey<O extends Api.ApiOptions> {

	public abstract String getApiName();
}
