// Stand-in for Play services' Preconditions under its shrunk name: g(..) = checkArgument.
package q0;

public final class b_2 {

	private b_2() {
	}

	public static void g(boolean expression, Object errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(String.valueOf(errorMessage));
		}
	}
}
