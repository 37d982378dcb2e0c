// Stand-in for Play services' GoogleApiClient under its shrunk name (no-op; the same thing as gms.api.ApiClient): d() = connect, e() = disconnect; a_2 = Builder with a(..) = addApi, b() = build.
package p0;

import android.content.Context;

public class c_2 implements gms.api.ApiClient {

	public void d() {
	}

	public void e() {
	}

	public static class a_2 {

		public a_2(Context context) {
		}

		public a_2 a(p0.a_2<?> api) {
			return this;
		}

		public c_2 b() {
			return new c_2();
		}
	}
}
