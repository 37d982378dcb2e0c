// Stand-in for Play services' GoogleApi under its shrunk name: f() = getApiKey.
package p0;

import proto.b1_2;

public abstract class k_2<O> {

	public abstract b1_2<O> f();
}
