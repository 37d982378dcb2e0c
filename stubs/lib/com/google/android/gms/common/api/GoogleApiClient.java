// Stand-in for Play services' GoogleApiClient (no-op): connect, disconnect; Builder with addApi and build.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	public void connect() {
	}

	public void disconnect() {
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
