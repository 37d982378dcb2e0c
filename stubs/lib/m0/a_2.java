// App Indexing's Action under its shrunk name: holds the tree's app.index.IndexAction; b_2 = its Builder with j(..) = setObject, h(..) = setActionStatus, a() = build.
package m0;

import app.index.IndexAction;

public final class a_2 {

	final IndexAction action;

	a_2(IndexAction action) {
		this.action = action;
	}

	public static class b_2 extends IndexAction.Builder {

		public b_2(String type) {
			super(type);
		}

		public b_2 j(d_2 object) {
			setObject(object.thing);
			return this;
		}

		public b_2 h(String actionStatus) {
			setActionStatus(actionStatus);
			return this;
		}

		public a_2 a() {
			return new a_2(build());
		}
	}
}
