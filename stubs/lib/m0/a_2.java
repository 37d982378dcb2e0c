// Stand-in for App Indexing's Action under its shrunk name (no-op): b_2 = Action.Builder with j(..) = setObject, h(..) = setActionStatus, a() = build.
package m0;

public final class a_2 {

	private a_2() {
	}

	public static class b_2 {

		public b_2(String type) {
		}

		public b_2 j(d_2 object) {
			return this;
		}

		public b_2 h(String actionStatus) {
			return this;
		}

		public a_2 a() {
			return new a_2();
		}
	}
}
