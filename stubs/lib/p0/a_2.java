// Stand-in for Play services' Api under its shrunk name (no-op): a_3 = Api.ApiOptions.
package p0;

public final class a_2<O> {

	public interface a_3 {
	}
}
