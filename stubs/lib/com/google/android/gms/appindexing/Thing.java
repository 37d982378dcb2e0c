// Stand-in for App Indexing's Thing: holds the tree's app.index.Thing; Builder (over app.index.Thing.Builder) with setName, setUrl and build.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Thing {

	final app.index.Thing thing;

	Thing(app.index.Thing thing) {
		this.thing = thing;
	}

	public static class Builder {

		private final app.index.Thing.Builder builder = new app.index.Thing.Builder();

		public Builder setName(String name) {
			builder.setName(name);
			return this;
		}

		public Builder setUrl(Uri url) {
			builder.setUrl(url);
			return this;
		}

		public Thing build() {
			return new Thing(builder.build());
		}
	}
}
