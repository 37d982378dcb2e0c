// Stand-in for Play services' Api under its shrunk name (no-op; gms.api.Api is the same thing): a_3 = Api.ApiOptions.
package p0;

public class a_2<O> {

	public interface a_3 {
	}
}
