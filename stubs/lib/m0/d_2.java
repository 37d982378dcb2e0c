// App Indexing's Thing under its shrunk name: holds the tree's app.index.Thing; a_2 = its Builder with d(..) = setName, e(..) = setUrl, a() = build.
package m0;

import android.net.Uri;

import app.index.Thing;

public final class d_2 {

	final Thing thing;

	d_2(Thing thing) {
		this.thing = thing;
	}

	public static class a_2 extends Thing.Builder {

		public a_2 d(String name) {
			setName(name);
			return this;
		}

		public a_2 e(Uri url) {
			setUrl(url);
			return this;
		}

		public d_2 a() {
			return new d_2(build());
		}
	}
}
