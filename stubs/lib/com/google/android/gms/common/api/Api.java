// Stand-in for Play services' Api (no-op): ApiOptions, with NotRequiredOptions and NoOptions (the options type of AppIndex.API).
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

	public interface ApiOptions {

		interface NotRequiredOptions extends ApiOptions {
		}

		final class NoOptions implements NotRequiredOptions {

			private NoOptions() {
			}
		}
	}
}
