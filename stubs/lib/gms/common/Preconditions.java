// Stand-in for Play services' Preconditions in a renamed package: checkNotNull.
package gms.common;

public final class Preconditions {

	private Preconditions() {
	}

	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException("null reference");
		}
		return reference;
	}
}
