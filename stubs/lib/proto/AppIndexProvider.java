// Stand-in for the App Indexing API constant of Play services: api = the AppIndex API object.
package proto;

import gms.api.Api;

public final class AppIndexProvider {

	public static final Api<Api.Client.ApiOptions> api = new Api<>();

	private AppIndexProvider() {
	}
}
