// Stand-in for the App Indexing API constant of Play services: api = the AppIndex API object.
package proto;

import com.google.android.gms.common.api.Api;

public final class AppIndexProvider {

	public static final Api<Api.ApiOptions.NoOptions> api = new Api<>();

	private AppIndexProvider() {
	}
}
