// Stand-in for Play services' Preconditions in a renamed package: checkNotNull, forwarding to q0.Preconditions (the same class).
package gms.common;

public final class Preconditions {

	private Preconditions() {
	}

	public static <T> T checkNotNull(T reference) {
		return q0.Preconditions.checkNotNull(reference, "null reference");
	}
}
