// Stand-in for App Indexing's AppIndex under its shrunk name (no-op): a = the API handed to the client builder, c = the AppIndexApi.
package m0;

public final class b_2 {

	public static final p0.a_2<p0.a_2.a_3> a = new p0.a_2<>();

	public static final c_2 c = new c_2();

	private b_2() {
	}
}
