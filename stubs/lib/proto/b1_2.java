// Stand-in for Play services' ApiKey under its shrunk name: b() = getApiName.
package proto;

public abstract class b1_2<O> {

	public abstract String b();
}
