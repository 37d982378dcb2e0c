// Stand-in for Play services' Api in a renamed package (no-op): Client.ApiOptions is the options type.
package gms.api;

public final class Api<O> {

	public interface Client {

		interface ApiOptions {
		}
	}
}
