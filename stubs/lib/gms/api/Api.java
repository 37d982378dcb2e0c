// Stand-in for Play services' Api in a renamed package: the same thing as p0.a_2 (shrunk name); Client.ApiOptions is its options type.
package gms.api;

public final class Api<O> extends p0.a_2<O> {

	public interface Client {

		interface ApiOptions extends p0.a_2.a_3 {
		}
	}
}
