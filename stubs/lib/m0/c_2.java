// Stand-in for App Indexing's AppIndexApi (the type of m0.b_2.c; the code never names it): b(..) = start, a(..) = end; nothing is indexed here.
package m0;

public class c_2 {

	public void a(p0.c_2 client, a_2 action) {
	}

	public void b(p0.c_2 client, a_2 action) {
	}
}
