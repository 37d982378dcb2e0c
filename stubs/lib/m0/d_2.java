// Stand-in for App Indexing's Thing under its shrunk name (no-op): a_2 = Thing.Builder with d(..) = setName, e(..) = setUrl, a() = build.
package m0;

import android.net.Uri;

public final class d_2 {

	private d_2() {
	}

	public static class a_2 {

		public a_2 d(String name) {
			return this;
		}

		public a_2 e(Uri url) {
			return this;
		}

		public d_2 a() {
			return new d_2();
		}
	}
}
